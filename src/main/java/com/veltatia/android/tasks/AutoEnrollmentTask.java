/*
 * Turns an enrollment profile file into stored registration settings on a worker thread, then
 * either hands off to broadcast discovery or registers directly. The static semaphore is shared by
 * every instance, so only one run proceeds at a time and later runs block until it is released.
 * readConfig reads the enterprise profile, or the sdcard alternate when that is missing, and
 * writes its values to the property store. run then reads them back, along with the broadcast flag
 * checked by BroadcastDiscoverServerTask, and reports progress to the UI only as MSG_ codes
 * through the handler.
 */
package com.veltatia.android.tasks;

import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.enterprisefiles.ConfigFileHandler;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.io.File;
import java.util.concurrent.Semaphore;

public class AutoEnrollmentTask implements Runnable
{
   /**
    * Values for Message.what. MSG_CONFIG_READ follows a successful readConfig and comes before
    * either MSG_START_DISCOVERY or the enrollment results.
    */
   public static final int MSG_NOT_ENABLED         = 0;
   public static final int MSG_CONFIG_READ         = 1;
   public static final int MSG_START_DISCOVERY      = 2;
   public static final int MSG_ENROLLMENT_SUCCESS   = 3;
   public static final int MSG_ENROLLMENT_FAILURE   = 4;
   // Auto-enroll file related strings
   private static final String AUTO_ENROLL_ENROLL_ID       = "enrollid";
   /**
    * Keys that readConfig looks up in the profile file.
    */
   private static final String AUTO_ENROLL_ENROLL_PWD      = "pwd";
   private static final String AUTO_ENROLL_ENROLL_SERVER   = "server";
   private static final String AUTO_ENROLL_ENROLL_ANS      = "useANS";
   // Alternate file in case the enterprise file doesn't exist
   private static final String AUTO_ENROLL_FILE_ALT = "/mnt/sdcard/Veltatia/enroll.prf";
   // Shared members
   private static final Logger mLogger = Logger.getLogger(AutoEnrollmentTask.class);
   /**
    * Static, so one permit covers every instance: only one run is inside the guarded block at a
    * time.
    */
   private static Semaphore mSemaphore = new Semaphore(1);
   private final Handler mHandler;   // Used to post messages back to the main thread.

   // Constructor called while on the UI thread.
   public AutoEnrollmentTask(Handler handler)
   {
      mHandler = handler;
   }


   // Run method called while on the auto-register worker thread.
   @Override
   public void run()
   {
      // Keeps this thread, which may loop and sleep without end, below UI priority.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      try
      {
         // Ensure this method is singularly reentrant.
         mSemaphore.acquire();

         try
         {
            mLogger.debug("Starting registration for auto-enrollment. CurrentThread:"
                  + Thread.currentThread());

            if (readConfig())
            {
               Message msg = mHandler.obtainMessage(MSG_CONFIG_READ);
               mHandler.sendMessage(msg);

               // Discovery is chosen only when broadcast is on and no usable address is stored;
               // readConfig leaves the address unchanged for a "broadcast" profile, so the check
               // also accepts the word broadcast in any case.
               boolean broadcastMode = BroadcastDiscoverServerTask.isBroadcastEnabled();
               String serverAddress = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");

               if (broadcastMode  &&
                   (Utils.isNullOrEmpty(serverAddress) || serverAddress.toLowerCase().equals("broadcast")))
               {
                  // Go into discovery mode
                  msg = mHandler.obtainMessage(MSG_START_DISCOVERY);
                  mHandler.sendMessage(msg);
               }
               else
               {
                  boolean registered = false;

                  // Loops until registerEx succeeds; an interrupt during the 60-second sleep is
                  // printed and the loop goes on, so only success ends it.
                  do
                  {
                     // Attempt to register with the server.
                     mLogger.info(String.format("Attempting " + "Auto-enrollment..."));

                     // Retries every minute until registration succeeds.
                     registered = APIFactory.getTransportApi().registerEx();
                     if (!registered)
                     {
                        mLogger.info(String.format(
                                 "Auto-enrollment FAILED!"));
                        // each failure reaches the screen before the next try
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENROLLMENT_FAILURE));
                        try
                        {
                           Thread.sleep(60000L);
                        }
                        catch (InterruptedException e)
                        {
                           e.printStackTrace();
                        }
                     }
                  }
                  while (!registered);

                  // The loop exits only with registered set to true, so this sends
                  // MSG_ENROLLMENT_SUCCESS.
                  int msgCode = registered ? MSG_ENROLLMENT_SUCCESS : MSG_ENROLLMENT_FAILURE;
                  Message resultMsg = mHandler.obtainMessage(msgCode);
                  mHandler.sendMessage(resultMsg);
               }
            }
            else
            {
               // Sent when the profile is absent or unreadable, or lacks an id, password or
               // server.
               Message msg = mHandler.obtainMessage(MSG_NOT_ENABLED);
               mHandler.sendMessage(msg);
            }

         }
         finally
         {
            // Released in finally so an exception in the body doesn't leave later runs blocked on
            // acquire.
            mSemaphore.release();
         }
      }
      catch (InterruptedException e)
      {
      }
   }


   /**
    * True when either profile path exists, because getAutoEnrollFile falls back to the alternate
    * path.
    */
   public static boolean isAutoEnrollMode()
   {
      File autoEnrollFile = getAutoEnrollFile();
      return autoEnrollFile.exists();
   }


   /**
    * Prefers the enterprise path; the alternate is returned without checking that it exists, so
    * callers must test it themselves.
    */
   private static File getAutoEnrollFile()
   {
      File autoEnrollFile = new File("/enterprise/enroll.prf");
      if (!autoEnrollFile.exists())
      {
         autoEnrollFile = new File(AUTO_ENROLL_FILE_ALT);
      }
      return autoEnrollFile;
   }


   /**
    * Each key has its own try, so one failed lookup leaves the others readable; useANS starts at
    * "1" and keeps it if its lookup throws. Returns true only when id, password and server were
    * all read, after storing them with the device id.
    */
   private boolean readConfig()
   {
      String enrollId = null;
      String pw = null;
      String server = null;
      String useANS = "1";
      ConfigFileHandler configFileHandler = null;

      try
      {
         // Construct the reader using either the enterprise file
         // or the alternate file
         configFileHandler =
                  ConfigFileHandler.createConfigFileReader(getAutoEnrollFile().getPath());
      }
      catch (Exception e1)
      {
         mLogger.error(e1.getLocalizedMessage());
      }
      if (configFileHandler != null)
      {
         try
         {
            enrollId = configFileHandler.getConfig(AutoEnrollmentTask.AUTO_ENROLL_ENROLL_ID);
         }
         catch (Exception e)
         {
            mLogger.error(e.getLocalizedMessage());
         }

         try
         {
            pw = configFileHandler.getConfig(AutoEnrollmentTask.AUTO_ENROLL_ENROLL_PWD);
         }
         catch (Exception e)
         {
            mLogger.error(e.getLocalizedMessage());
         }

         try
         {
            server = configFileHandler.getConfig(AutoEnrollmentTask.AUTO_ENROLL_ENROLL_SERVER);
         }
         catch (Exception e)
         {
            mLogger.error(e.getLocalizedMessage());
         }

         try
         {
            useANS = configFileHandler.getConfig(AutoEnrollmentTask.AUTO_ENROLL_ENROLL_ANS);
         }
         catch (Exception e)
         {
            mLogger.error(e.getLocalizedMessage());
         }

         if ((enrollId != null && pw != null && server != null))
         {
            // Id and server are trimmed; the password is stored as read.
            enrollId = enrollId.trim();
            server = server.trim();

            // The Settings.Secure ANDROID_ID is stored as the device's SerialNumber.
            String android_id =
                     Settings.Secure.getString(AvalancheApplication.getAppContext().getContentResolver(),
                              Settings.Secure.ANDROID_ID);

            APIFactory.getPropertyStoreApi().setItem("SerialNumber", android_id);
            APIFactory.getPropertyStoreApi().setItem(
                     "Regisration.Enrollment.Id", enrollId);

            // A server of "broadcast", in any case, turns broadcast mode on and leaves the stored
            // address as it was, which run() then checks; any other value turns broadcast off and
            // becomes the address.
            if(server.toLowerCase().equals("broadcast"))
               APIFactory.getPropertyStoreApi().setItem("broadcast_enabled", "1");
            else
            {
               APIFactory.getPropertyStoreApi().setItem("broadcast_enabled", "0");
               APIFactory.getPropertyStoreApi().setItem(
                        "Regisration.Server.Address", server);
            }

            APIFactory.getPropertyStoreApi().setItem("Regisration.Password", pw);
            // The file names no LDAP domain or user: stored empty, as the Settings tab stores them
            APIFactory.getPropertyStoreApi().setItem("Regisration.LDAP.Domain", "");
            APIFactory.getPropertyStoreApi().setItem("Regisration.LDAP.UserName", "");
            APIFactory.getPropertyStoreApi().setItem(
                     "Regisration.UseANS", useANS);
            return true;
         }
      }
      return false;
   }

}
