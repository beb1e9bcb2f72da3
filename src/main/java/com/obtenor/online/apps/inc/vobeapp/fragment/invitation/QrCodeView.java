/*
 * Shows a poll's invitation link as a QR code image plus its http link text, with a button that
 * copies the link for the current record. show(PollRecord) remembers the record for the copy
 * button and delegates to show(String). That method encodes the QR link with ZXing into a 400 by
 * 400 bit matrix, turns the matrix into a bitmap, and caches the encoded link so that the same
 * link is not encoded twice.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.invitation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AppUtils;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.SquareLayout;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class QrCodeView extends RelativeLayout
{
	private static final Logger	LOGGER				= Logger.getLogger(QrCodeView.class);
	
	private ImageView			qrcode;
	private TextView			vobeUrl;
	private String				invitationLinkQrCode;
	
	/**
	 * Set only by show(PollRecord); show(String) alone leaves it unchanged, so the copy button
	 * keeps acting on the last record.
	 */
	private PollRecord			pollRecord;
	
	
	public QrCodeView(final Context context)
	{
		super(context);
		init(context);
	}
	
	public QrCodeView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context);
	}
	
	public QrCodeView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		init(context);
	}
	
	private void init(final Context context)
	{
		final View contentView = inflate(context, R.layout.view_qr_code_contents, this);
		
		qrcode = ViewUtils.findViewById(contentView, R.id.qrcode);
		vobeUrl = ViewUtils.findViewById(contentView, R.id.vobe_url);
		
		ViewUtils.findViewById(contentView, R.id.copy_to_clipboard).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if(pollRecord != null)
					{
						AppUtils.copyVobeUrlToClipboard(getContext(), pollRecord);
					}
					
				}
			});
		
		//scale the QR code square up and shift it upwards by the logo margin
		SquareLayout qrcodeSquare = ViewUtils.findViewById(contentView, R.id.qr_code_square);
		float translation = contentView.getResources().getDimension(R.dimen.QR_CODE_LOGO_MARGIN);
		final float aspectRatio = 1.1F;
		qrcodeSquare.setScaleX(aspectRatio);
		qrcodeSquare.setScaleY(aspectRatio);
		qrcodeSquare.setTranslationY(-translation);
		
		// Layout previews in edit mode get a placeholder pid so that a QR code is drawn.
		if(isInEditMode())
		{
			show("dummy");
		}
	}
	
	
	public void show(final PollRecord pollRecord)
	{
		this.pollRecord = pollRecord;
		show(pollRecord.getPid());
	}
	
	
	public void show(final String pid)
	{
		String qrCodeinvitationLink = LinkUtils.getQrCodeInvitationLink(pid);
		
		// Re-encodes only when no image is set yet or the link has changed; otherwise only the
		// text below is refreshed.
		if(qrcode.getDrawable() == null || !qrCodeinvitationLink.equals(invitationLinkQrCode))
		{
			final QRCodeWriter qr = new QRCodeWriter();
			
			BitMatrix result;
			try
			{
				invitationLinkQrCode = qrCodeinvitationLink;
				result = qr.encode(invitationLinkQrCode, BarcodeFormat.QR_CODE, 400, 400);
			}
			catch(WriterException e)
			{
				LOGGER.e("unable to create QR code", e);
				return;
			}
			
			int width = result.getWidth();
			int height = result.getHeight();
			// Pixels are stored row by row in ARGB: set modules become opaque black 0xff000000 and
			// unset ones become 0, fully transparent, so the background shows through. With width
			// 400, module (3, 2) lands at index 2*400+3 = 803.
			int[] pixels = new int[width * height];
			for(int y = 0; y < height; y++)
			{
				int offset = y * width;
				for(int x = 0; x < width; x++)
				{
					pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0;
				}
			}
			
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			final BitmapDrawable qrcodeDrawable = new BitmapDrawable(getResources(), bitmap);
			qrcode.setImageDrawable(qrcodeDrawable);
		}
		
		vobeUrl.setText(LinkUtils.getHttpInvitationLink(pid));
	}
}
