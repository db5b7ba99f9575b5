/*
 * Receives GCM downstream messages and maps the "payload" text to a remote device command. The
 * chosen command then runs once through the shared ISMSProcessor interface with null arguments. A
 * DES key built from the phone UUID is passed to the encrypt and decrypt commands, which also
 * share one static semaphore. The other callbacks only log and defer to GcmListenerService.
 */
package com.veltatia.android.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policyenforcement.api.impl.osupdate.OSUpdatePolicyHandler;
import com.veltatia.android.smsintercept.ForceLockProcessor;
import com.veltatia.android.smsintercept.GetContentProcessor;
import com.veltatia.android.smsintercept.ISMSProcessor;
import com.veltatia.android.smsintercept.RebootProcessor;
import com.veltatia.android.smsintercept.RemoteUnenrollProcessor;
import com.veltatia.android.smsintercept.RemoteWipeProcessor;
import com.veltatia.android.smsintercept.RemovePasscodeProcessor;
import com.veltatia.android.smsintercept.ReportProcessor;
import com.veltatia.android.smsintercept.android.DecryptProcessor;
import com.veltatia.android.smsintercept.android.EncryptProcessor;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.StringHelper;

import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class VeltatiaGcmListenerService extends GcmListenerService
{
    private static Logger mLogger = Logger.getLogger(VeltatiaGcmListenerService.class);
    /**
     * One permit with fair ordering. The field is static, so every EncryptProcessor and
     * DecryptProcessor this service creates, across all messages, receives the same semaphore.
     */
    private static Semaphore mSemaphore = new Semaphore(1, true);

    
    @Override
    public void onDeletedMessages()
    {
        mLogger.info("GCM onDeletedMessages()");
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(String newFrom, Bundle newData)
    {
        String message = newData.getString("payload");
        
        mLogger.info(String.format("GCM onMessageReceived() from: %s, payload: %s", newFrom, message));
        
        if (message != null && !message.isEmpty())
        {
            ISMSProcessor processor = null;
            Context context = AvalancheApplication.getAppContext();
            SecretKey key = null;

            // When the UUID is null or empty, key stays null and ENCRYPT or DECRYPT requests end
            // with no processor.
            String UUID = APIFactory.getPhoneApi().getUUID();
            
            if (UUID != null && UUID.length() > 0)
            {
                // The UUID text is turned into bytes and passed through byteSizeTo8 before
                // becoming a "DES" SecretKeySpec.
                byte[] keyBytes = StringHelper.stringToBytes(UUID);
                keyBytes = StringHelper.byteSizeTo8(keyBytes);
                key = new SecretKeySpec(keyBytes, "DES");
            }
            
            // The first matching branch wins. UNLOCK, LOCK and UNENROLL must match exactly, so
            // "UNLOCK" never reaches the LOCK branch. Later commands match by substring in this
            // order, so a payload such as "WIPE REPORT" selects RemoteWipeProcessor. GETCONTENT
            // must be a prefix.
            if (message.equals("UNLOCK"))
                processor = new RemovePasscodeProcessor();
            else if (message.equals("LOCK"))
                processor = new ForceLockProcessor();
            else if (message.equals("UNENROLL"))
                processor = new RemoteUnenrollProcessor();
            else if (message.contains("UPDATEOS"))
            {
                // This branch acts directly and leaves processor null, so "No processor found" is
                // logged afterwards as well.
                if (FlavorHelper.supportsOSUpdate())
                    OSUpdatePolicyHandler.getInstance().enforceNow(context);
                else
                    mLogger.error("This agent flavor does not support the UPDATEOS command");
            }
            else if (message.contains("WIPE"))
                processor = new RemoteWipeProcessor();
            else if (message.contains("REBOOT"))
                processor = new RebootProcessor();
            else if (message.contains("ENCRYPT"))
            {
                if (key != null)
                    processor = new EncryptProcessor(key, mSemaphore);
            }
            else if (message.contains("DECRYPT"))
            {
                if (key != null)
                    processor = new DecryptProcessor(key, mSemaphore);
            }
            else if (message.contains("REPORT"))
                processor = new ReportProcessor(context);
            else if (message.startsWith("GETCONTENT"))
                processor = new GetContentProcessor(message);

            
            if (processor != null)
            {
                mLogger.info(String.format("Found processor for request: %s", message));
                // Processors are called with null arguments here. GetContentProcessor gets the
                // full payload through its constructor instead.
                processor.processSMS(null, null);
            }
            else
            {
                mLogger.info(String.format("No processor found for request: %s", message));
            }
            
        }
        else
        {
            // Reached when the "payload" value is missing or empty; nothing else runs.
            mLogger.error("Invalid message received");
        }
    }

    @Override
    public void onMessageSent(String newMsgId)
    {
        mLogger.info(String.format("GCM onMessageSent() messageId: %s", newMsgId));
        super.onMessageSent(newMsgId);
    }

    @Override
    public void onSendError(String newMsgId, String newError)
    {
        mLogger.error(String.format("GCM onSendError() messageId: %s, error: %s", newMsgId, newError));
        super.onSendError(newMsgId, newError);
    }
}
