/*
 * Sends a byte array as one UDP datagram from a new background thread, so the caller returns at
 * once and never sees the outcome. Broadcast is enabled on the socket, so strAddress may be a
 * broadcast address. The socket is closed in the finally block whether or not sending worked. Each
 * call then appends one timestamped line with the result and the bytes sent to beacons.txt through
 * Utils.saveToFile.
 */
package uk.co.gardaza.btlescan.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Entities.Consts;

public class UDPSender
{
    public static void sendUDPMessage(final byte[] data, final String strAddress, final int port, final String log){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the thread starts, before any sending is attempted.
                String toLog = Calendar.getInstance().getTime().toString() + " " +log;
                DatagramSocket clientSocket = null;
                try {
                    Log.e("UDPSender", "preparing to send data");
                    clientSocket = new DatagramSocket();
                    clientSocket.setBroadcast(true);
                    InetAddress address = InetAddress.getByName(strAddress);
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, address, port);
                    clientSocket.send(sendPacket);
                    toLog+= " .SENT SUCCEFFULLY";
                } catch (Exception e) {
                    e.printStackTrace();
                    toLog += " .FAILED "+ e.getMessage();
                    Log.e("UDPSender", "error: "+e.getMessage());
                }finally {
                    if (clientSocket != null)
                        clientSocket.close();
                    // Runs after success or failure, so every call logs its bytes, printed as
                    // signed values such as [1, -2].
                    toLog += " Data Sent" +Arrays.toString(data);
                    Utils.saveToFile(toLog,Consts.NBLE_PATH_FOLDER,"beacons.txt");
                }
            }
        });
        thread.start();

    }
}
