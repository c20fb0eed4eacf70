/*
 * Converts 32-bit ints between host and big-endian network byte order and passes Bluetooth client
 * add and remove calls to native methods.
 */
package com.quavorio.lib;

import java.nio.ByteOrder;

public class NetworkUtil
{
  private static final String TAG = "NetworkUtil";
  
  public NetworkUtil()
  {
  }
  
  public static int ntohl(int n)
  {
    // Bytes are swapped only on little-endian hosts, e.g. 0x01020304 becomes 0x04030201; htonl is
    // identical because a byte swap undoes itself.
    return (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) ? n : Integer.reverseBytes(n);
  }

  public static int htonl(int n)
  {
    return (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) ? n : Integer.reverseBytes(n);
  }
  
  public int addBluetoothClient()
  {
    return nativeAddBluetoothClient();
  }
  
  public void removeBluetoothClient(int client_id)
  {
    nativeRemoveBluetoothClient(client_id);
  }
  
  native void nativeRemoveBluetoothClient(int client_id);
  native int nativeAddBluetoothClient();
}
