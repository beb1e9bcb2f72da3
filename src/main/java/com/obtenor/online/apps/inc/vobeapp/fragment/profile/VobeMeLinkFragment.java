/*
 * Shows the user's link from Settings as text and as a QR code, with buttons to go back and to
 * copy the link. The QR code is built in onCreateView by encoding the displayed text into a bit
 * matrix, turning it into an ARGB bitmap and setting that as the image. Copying puts the same text
 * on the clipboard as plain text, records a button press in analytics and shows an info dialog.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.profile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;
import com.obtenor.online.apps.inc.vobeapp.view.SquareLayout;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class VobeMeLinkFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(VobeMeLinkFragment.class);
    private ImageView qrcode;
    private TextView vobemeURL;

    public VobeMeLinkFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_vobe_me_link, container, false);

        ViewUtils.findViewById(contentView, R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left);
            }
        });

        qrcode = (ImageView) ViewUtils.findViewById(contentView, R.id.qrcode);
        SquareLayout squareLayout = (SquareLayout) ViewUtils.findViewById(contentView, R.id.square_layout);
        vobemeURL = (TextView) ViewUtils.findViewById(contentView, R.id.vobeMeUrl);
        ViewUtils.findViewById(contentView, R.id.copyToClipboardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyVobeMeUrlToClipboard();
            }
        });

        // The container is enlarged by 10 percent on each axis.
        squareLayout.setScaleX(1.1f);
        squareLayout.setScaleY(1.1f);

        // The QR code below encodes this displayed text, so the link shown and the link encoded
        // are always the same.
        vobemeURL.setText(Settings.getInstance().getVobeMeLink(getActivity()));
        // The code is generated only when the image view has no drawable yet.
        if (qrcode.getDrawable() == null) {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix matrix;
            try {
                // A 400 by 400 size is requested. If encoding fails, the screen is returned
                // without a QR image, while the URL text and copy button still work.
                matrix = qrCodeWriter.encode(vobemeURL.getText().toString(), BarcodeFormat.QR_CODE, 400, 400);
            } catch (WriterException e) {
                LOGGER.e("unable to create QR code", e);
                return contentView;
            }
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // One int per module in row-major order. For example, with width 400 the point x=5,
            // y=2 goes to index 2*400+5 = 805.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black and the others fully transparent, so the
                    // layout's background shows through.
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0;
                }
            }
            // ARGB_8888 keeps the alpha channel that the transparent pixels need.
            Bitmap qrCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrCode.setPixels(pixels, 0, width, 0, 0, width, height);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), qrCode);
            qrcode.setImageDrawable(bitmapDrawable);
        }

        return contentView;
    }

    /**
     * The event is tracked before copying. The clip holds the displayed URL text under a localized
     * label with a plain-text MIME type, and the dialog confirms the copy.
     */
    private void copyVobeMeUrlToClipboard() {
        GoogleAnalytics.trackButtonPress("vobeme_via_clipboard");

        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        final String label = getActivity().getResources().getString(R.string.vobeme_clipboard_label);
        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData.Item clipDataItem = new ClipData.Item(vobemeURL.getText());
        ClipData clipData = new ClipData(new ClipDescription(label, mimeTypes), clipDataItem);

        clipboardManager.setPrimaryClip(clipData);

        Dialogs dialogs = new Dialogs(getActivity());
        dialogs.showInfoDialog(R.string.vobeme_clipboard_toast);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
