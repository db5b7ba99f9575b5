/*
 * Maps an ANS connection status code to an indicator drawable and a localized label.
 * updateANSStatus shows both views only when APIFactory.useANS is true and hides them otherwise.
 * Labels come from getStatusText, which loads strings through AvalancheApplication's static
 * context, so the Application's onCreate must have run first.
 */
package com.veltatia.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltatia.android.ans.AbstractPrioritizedANSSocketThread;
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

            // Disconnected and started use grey, no network uses red, connection failure uses
            // orange and connected uses green; the drawable and label are always set together.
            switch(status)
            {
                case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_DISCONNECTED:
                    mANSState.setImageResource(R.drawable.grey_sm);
                    statusText.setText(getStatusText(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_DISCONNECTED));
                    break;
                case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED:
                    mANSState.setImageResource(R.drawable.grey_sm);
                    statusText.setText(getStatusText(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED));
                    break;
                case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_NO_NETWORK:
                    mANSState.setImageResource(R.drawable.red_sm);
                    statusText.setText(getStatusText(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_NO_NETWORK));
                    break;
                case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTION_FAILURE:
                    mANSState.setImageResource(R.drawable.orange_sm);
                    statusText.setText(getStatusText(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTION_FAILURE));
                    break;
                case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED:
                    mANSState.setImageResource(R.drawable.green_sm);
                    statusText.setText(getStatusText(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED));
                    break;
                // Any code outside the five cases shows grey with the label that getStatusText
                // returns for ANS_CONN_STATUS_UNKNOWN.
                default:
                    mANSState.setImageResource(R.drawable.grey_sm);
                    statusText.setText(getStatusText(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_UNKNOWN));
                    break;
            }

        }
        else
        {
            // INVISIBLE hides the views but keeps their layout space, so surrounding views do not
            // shift when ANS is off.
            mANSState.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every branch replaces the initial empty string, and any code outside the five cases falls to
     * the default branch and gets the "unknown" string.
     */
    public static String getStatusText(int status)
    {
        String retVal = "";

        switch(status)
        {
            case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_DISCONNECTED:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_disconnected);
                break;
            case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_attempting);
                break;
            case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_NO_NETWORK:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_nonetwork);
                break;
            case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTION_FAILURE:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_connectFailure);
                break;
            case AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_connected);
                break;
            default:
                retVal = AvalancheApplication.getAppContext().getString(R.string.ans_status_unknown);
                break;
        }

        return retVal;
    }
}
