package com.veltatia.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltatia.android.api.APIFactory;

public class HomeHelper
{
    // Status codes: 1 disconnected, 2 attempting, 3 no network, 4 connect failure, 5 connected, others unknown
    public static void updateANSStatus(ImageView mANSState, TextView statusText, int status)
    {

        if (APIFactory.useANS() == true)
        {
            mANSState.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);

            switch(status)
            {
                case 1:
                    mANSState.setImageResource(R.drawable.grey_sm);
                    statusText.setText(getStatusText(1));
                    break;
                case 2:
                    mANSState.setImageResource(R.drawable.grey_sm);
                    statusText.setText(getStatusText(2));
                    break;
                case 3:
                    mANSState.setImageResource(R.drawable.red_sm);
                    statusText.setText(getStatusText(3));
                    break;
                case 4:
                    mANSState.setImageResource(R.drawable.orange_sm);
                    statusText.setText(getStatusText(4));
                    break;
                case 5:
                    mANSState.setImageResource(R.drawable.green_sm);
                    statusText.setText(getStatusText(5));
                    break;
                default:
                    mANSState.setImageResource(R.drawable.grey_sm);
                    statusText.setText(getStatusText(0));
                    break;
            }

        }
        else
        {
            mANSState.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    public static String getStatusText(int status)
    {
        String retVal = "";

        switch(status)
        {
            case 1:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_disconnected);
                break;
            case 2:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_attempting);
                break;
            case 3:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_nonetwork);
                break;
            case 4:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_connectFailure);
                break;
            case 5:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_connected);
                break;
            default:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_unknown);
                break;
        }

        return retVal;
    }
}
