/*
 * Fragment that wraps a QrCodeView showing the poll passed in through setPollRecord, with a close
 * button that calls the optional Listener. The record may arrive before or after the view exists;
 * updateUI pushes it only when both are present, so whichever of onCreateView and setPollRecord
 * runs last shows it.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.invitation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class QrCodeFragment extends BaseFragment
{
	private QrCodeView			qrCodeView;
	
	private PollRecord			pollRecord;
	private Listener			listener;

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.view_qr_code, container, false);
		
		qrCodeView = ViewUtils.findViewById(contentView, R.id.qr_code);
		
		ViewUtils.findViewById(contentView, R.id.close).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if(listener != null)
					{
						listener.onClose();
					}
				}
			});
		
		updateUI();
		
		return contentView;
	}
	
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Dropping the view makes later setPollRecord calls store the record without touching a
		// destroyed view.
		qrCodeView = null;
	}
	
	
	private void updateUI()
	{
		if(qrCodeView != null && pollRecord != null)
		{
			qrCodeView.show(pollRecord);
		}
	}
	
	
	public void setListener(final Listener listener)
	{
		this.listener = listener;
	}
	
	
	public void setPollRecord(final PollRecord pollRecord)
	{
		this.pollRecord = pollRecord;
		updateUI();
	}
	
	
	public interface Listener
	{
		void onClose();
	}
}
