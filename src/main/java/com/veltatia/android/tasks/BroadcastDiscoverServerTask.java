/*
 * Finds the server address by UDP broadcast when broadcast mode is on, and stores it as the
 * registration server address. run keeps creating a fresh EnablerBroadcastAddress with a rising
 * sequence number; each one sends one discovery packet and waits for a reply, and run sleeps five
 * minutes between failed attempts. The inner class writes the found address into
 * mDiscoveredSDSAddress, which run then compares with the stored one to decide whether to request
 * an unenroll first. As in AutoEnrollmentTask, a static one-permit semaphore allows one run at a
 * time, and results reach the UI only as MSG_ codes through the handler.
 */
package com.veltatia.android.tasks;

import android.os.Handler;
import android.os.Message;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.discovery.DiscoveryPacketUtility;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class BroadcastDiscoverServerTask implements Runnable
{
   /**
    * Values for Message.what; when MSG_PERFORM_UNENROLL is sent, it comes before
    * MSG_DISCOVERY_SUCCESS.
    */
   public static final int MSG_NOT_ENABLED         = 0;
   public static final int MSG_PERFORM_UNENROLL    = 1;
   public static final int MSG_DISCOVERY_SUCCESS   = 2;
   public static final int MSG_DISCOVERY_FAILURE   = 3;
   
   // Shared members
   private static final Logger mLogger = Logger.getLogger(BroadcastDiscoverServerTask.class);
   private static Semaphore mSemaphore = new Semaphore(1);
   private final Handler mHandler;   // Used to post messages back to the main thread.
   /**
    * Set by EnablerBroadcastAddress during a successful attempt and read afterwards by run on the
    * same thread.
    */
   private String mDiscoveredSDSAddress;

   // Constructor called while on the UI thread.
   public BroadcastDiscoverServerTask(Handler handler)
   {
      mHandler = handler;
   }

   /**
    * Only the exact string "1" counts; AutoEnrollmentTask.readConfig writes "1" or "0".
    */
   public static boolean isBroadcastEnabled()
   {
      String broadcastEnabled = APIFactory.getPropertyStoreApi().getItem("broadcast_enabled");
      return (broadcastEnabled != null  &&  broadcastEnabled.equals("1"));
   }

   // Run method called while on the auto-register worker thread.
   @Override
   public void run()
   {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      try
      {
         // Ensure this method is singularly reentrant.
         mSemaphore.acquire();

         try
         {
            mLogger.debug("Starting registration for auto-enrollment. CurrentThread:" + Thread.currentThread());

            if(!isBroadcastEnabled())
            {
               Message msg = mHandler.obtainMessage(MSG_NOT_ENABLED);
               mHandler.sendMessage(msg);
            }
            else
            {
               // seq_num goes up by one after each failed attempt, so packets carry 0, 1, 2 and so
               // on; the "Unknown" fallback means the packet builder always gets a non-null id.
               int seq_num = 0;
               String uuid = APIFactory.getPhoneApi().getUUID();
               if(uuid == null)
                  uuid = "Unknown";

               boolean success = false;

               // Only success ends this loop; an interrupted sleep is printed and the next attempt
               // starts at once.
               while (!success)
               {
                  mLogger.info(String.format("Find SDS address for broadcast-enrollment seq_num...")+seq_num);
                  EnablerBroadcastAddress enablerBroadcastAddress = new EnablerBroadcastAddress();
                  enablerBroadcastAddress.init(uuid, seq_num);
                  success = enablerBroadcastAddress.setSDSAddress();
                  if (!success)
                  {
                     // each failure reaches the screen before the next try
                     mHandler.sendMessage(mHandler.obtainMessage(MSG_DISCOVERY_FAILURE));
                     // wait five minutes before retrying with the next sequence number
                     seq_num++;
                     try
                     {
                        // 300000 ms is five minutes; an attempt that times out on its 35-second
                        // receive therefore repeats about every 5 min 35 s.
                        Thread.sleep(300000);
                     }
                     catch (InterruptedException e)
                     {
                        e.printStackTrace();
                     }
                  }
               }

               if(success)
               {
                  // SDS address must be there, so we save and return success
                  String oldServerAddress = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
                  // Compared ignoring case: a different stored address triggers
                  // MSG_PERFORM_UNENROLL before it is overwritten, while an empty one is simply
                  // replaced.
                  if (!Utils.isNullOrEmpty(oldServerAddress) && !oldServerAddress.equalsIgnoreCase(mDiscoveredSDSAddress))
                  {
                     // A different server address was already stored. Perform unenroll.
                     Message msg = mHandler.obtainMessage(MSG_PERFORM_UNENROLL);
                     mHandler.sendMessage(msg);
                  }
                  APIFactory.getPropertyStoreApi().setItem("Regisration.Server.Address", mDiscoveredSDSAddress);

                  Message successMsg = mHandler.obtainMessage(MSG_DISCOVERY_SUCCESS);
                  mHandler.sendMessage(successMsg);
               }
               else
               {
                  Message msg = mHandler.obtainMessage(MSG_DISCOVERY_FAILURE);
                  mHandler.sendMessage(msg);
               }
            }
         }
         finally
         {
            mSemaphore.release();
         }
      }
      catch (InterruptedException e)
      {
      }
   }

   /**
    * Broadcasts a discovery packet and reads the SDS address from the response.
    */
   private class EnablerBroadcastAddress {

      /**
       * Discovery packets go to port 443, and each receive waits at most 35 seconds.
       */
      private static final int SERVICE_PORT = 443;
      private static final int RECEIVE_TIMEOUT = 35000; // 35 seconds
      
      private int m_seq;
      private String m_uuid;
      private InetSocketAddress m_hostAddress;
      private DatagramPacket m_sendPacket;
      private DatagramSocket m_socket;
      private DiscoveryPacketUtility m_dpu;
      /**
       * Shared receive buffer; DatagramSocket.receive drops any part of a reply beyond 1024 bytes.
       */
      private byte[] m_receiveBuffer = new byte[1024];

      public EnablerBroadcastAddress() {
      }

      /**
       * Builds the socket and packet once per attempt; the discovery.address system property
       * overrides the broadcast target. If setup throws, the error is only printed and a field
       * stays null, so the send in setSDSAddress throws and that method returns false.
       */
      public void init(String uuid, int sequenceNumber) {
         mLogger.error("sequenceNumber "+ sequenceNumber);
         m_seq = sequenceNumber;
         m_uuid = uuid;
         // The setting discovery.address points the packet at one machine (127.0.0.1 in runs off a device)
         m_hostAddress = new InetSocketAddress(System.getProperty("discovery.address", "255.255.255.255"), SERVICE_PORT);
         m_dpu = new DiscoveryPacketUtility();
         try {
            m_socket = new DatagramSocket();
            m_socket.setBroadcast(true);
            byte[] sendBuffer = m_dpu.buildBroadcastPacket(m_uuid, m_seq);
            m_sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, m_hostAddress.getAddress(), m_hostAddress.getPort());
         } catch (Exception ex) {
            System.out.println("Unexp " + ex);
         }
      }

      /**
       * Returns true only after a reply parses and its "sds" value is stored. A receive timeout or
       * a DiscoveryPacketException returns false; any other parse error loops back to receive
       * again, and each wait gets the full 35 seconds.
       */
      public boolean setSDSAddress(){
         try {
            m_socket.send(m_sendPacket);
            m_socket.setSoTimeout(RECEIVE_TIMEOUT);
            boolean wrongSource = true;
            DatagramPacket dp = new DatagramPacket(m_receiveBuffer, m_receiveBuffer.length);

            while (wrongSource) {
               try {
                  try{
                     m_socket.receive(dp);
                  }
                  catch(Exception e){
                     mLogger.error(String.format("setSDSAddress response failure"+": %s", e.getMessage()));
                     return false;
                  }

                  mLogger.error(" response source " + dp.getAddress() +  ":" + dp.getPort() +
                          " len "+dp.getLength() + " offs " +dp.getOffset()
                  );

                  wrongSource = false;

                  byte[] response = null;
                  // Copies only the received bytes, from the packet's offset, so old bytes left in
                  // the shared buffer never reach the parser.
                  response = new byte[dp.getLength()];
                  System.arraycopy(dp.getData(), dp.getOffset(), response, 0, dp.getLength());

                  boolean resultOnError=false;
                  try{
                     Map<String,String> result= m_dpu.processBroadcastResponsePacket(response);
                     mLogger.error("SDS address is " + result.get("sds"));

                     setDiscoveredSDSAddress(result.get("sds"));
                     // wrongSource is already false, so continue leaves the loop and the method
                     // returns true.
                     continue;  //successfully completed
                  }

                  catch(DiscoveryPacketUtility.DiscoveryPacketException dpe){
                     return resultOnError;
                  }

                  catch(Exception e){
                     // unusable response; wait for another one
                     wrongSource = true;
                  }
               } catch (Exception e) {
                  return false;
               }

            }

         } catch (Exception e) {
            return false;
         }
         return true;
      } // setSDSAddress

       /**
        * A non-static inner class, so this writes the enclosing task's field that run reads.
        */
       public void setDiscoveredSDSAddress(String sdsAddress) {
          mDiscoveredSDSAddress = sdsAddress;
       }
   } // class EnablerBroadcastAddress

}
