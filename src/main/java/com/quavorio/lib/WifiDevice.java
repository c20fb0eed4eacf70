/*
 * Reports the device's network state and local IPv4 addresses to the rest of the app, using
 * Android's WifiManager and Java's NetworkInterface list, and toggles a wifi multicast lock. The
 * constructor creates the WifiManager and its multicast lock through wifiManager() and records an
 * Ethernet interface whose name contains "eth0", if one exists. Those three fields are shared by
 * the connectivity checks and by getAdapterAddress. getAdapterAddress tries wifi DHCP info first
 * and falls back to scanning interfaces, then derives the netmask from the matching interface
 * prefix. Addresses are ints with the first octet in the high byte, and INVALID_IP_ADDR marks
 * failure.
 */
package com.quavorio.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quavorio.fs16.FS16Activity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

//==============================================================================

//==============================================================================
public class WifiDevice
{
   //---------------------------------------------------------------------------
   public 
   WifiDevice( FS16Activity activity )
   {
      // The activity must be stored before wifiManager() runs, because that method reads the
      // application context from it; calling it here also creates the multicast lock used by
      // enableReceiveWifiBroadcasts.
      m_activity = activity;
      wifiManager();
      
      NetworkInterface iface = null;
      
      ConnectivityManager conMan = (ConnectivityManager)m_activity.getBaseContext().
                                                      getSystemService(Context.CONNECTIVITY_SERVICE);
      if( conMan != null )
      {
         ArrayList<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
         boolean foundInterfaces = true;
         Enumeration<NetworkInterface> ifEnum = null;
      
         try { ifEnum = NetworkInterface.getNetworkInterfaces(); }
         catch( SocketException se ) { foundInterfaces = false; }
      
         if( foundInterfaces )
         {
            // The first interface whose name contains "eth0" is kept and the search stops there;
            // if none matches, m_ethernetInterface stays null and the connectivity checks rely on
            // wifi alone.
            Iterator<NetworkInterface> ifIterator = Collections.list(ifEnum).iterator();
            while( ifIterator.hasNext() )
            {
               iface = ifIterator.next();
               if( iface.getName().contains("eth0") )
               {
                  Log.v(TAG, "Ethernet interface found");
                  m_ethernetInterface = iface;
                  break;
               }
            }
         }
      }
   }

   //---------------------------------------------------------------------------
   public boolean enableReceiveWifiBroadcasts( boolean enable )
   {
      boolean held = m_wifiMulticastLock.isHeld();
      // When the lock is already in the requested state, nothing is acquired or released and the
      // result is true, so this method acquires the lock at most once however often it is called
      // with true.
      if( held == enable )
      {
         if( held ) { Log.i(TAG, "Wifi broadcast receiving already enabled"); }
         else       { Log.i(TAG, "Wifi broadcast receiving already disabled"); }
      }
      else
      {
         if( enable )
         {
            // False is returned only when acquire or release throws a RuntimeException; a
            // successful change or a no-op both return true.
            try       { m_wifiMulticastLock.acquire(); }
            catch ( RuntimeException e ) 
            {
               Log.w(TAG, "RuntimeException while enabling wifi broadcast receiving");
               return false;
            }
            
            Log.i(TAG, "Wifi broadcast receiving enabled");
         }
         else
         {
            try       { m_wifiMulticastLock.release(); }
            catch ( RuntimeException e ) 
            {
               Log.w(TAG, "RuntimeException while disabling wifi broadcast receiving");
               return false;
            }
            
            Log.i(TAG, "Wifi broadcast receiving disabled");
         }
      }
      return true;
   }
   
   //---------------------------------------------------------------------------
   public int
   getWifiAdapterIpAddr()
   {
		// Despite the name, the result can be an Ethernet address, because the interface scan in
		// getAdapterAddress prefers Ethernet.
		return getAdapterAddress(false);
   }
   
   //--------------------------------------------------------------------------
   private int 
   getAdapterAddress(boolean forBroadcast)
   {
      // Returns the local IPv4 address, or with forBroadcast the subnet broadcast address (address
      // OR inverted netmask); INVALID_IP_ADDR is returned when no address, or for broadcast no
      // netmask, can be found.
      int address = INVALID_IP_ADDR;
      int netmask = 0;
      
      DhcpInfo dhcpInfo = getWifiDhcpInfo();
      if( dhcpInfo != null ) 
      {
         // The DHCP address goes through NetworkUtil.htonl so that getInvertedNetmaskForIp can
         // compare it against addresses packed by convertIpAddress.
         address = NetworkUtil.htonl(dhcpInfo.ipAddress);
         
         if( forBroadcast )
         {
            // The DHCP netmask is inverted to keep only the host bits; a zero netmask means DHCP
            // gave none, so the prefix of the matching interface is looked up instead.
            if( dhcpInfo.netmask != 0 ) { netmask = NetworkUtil.htonl(~dhcpInfo.netmask); }
            else                        { netmask = getInvertedNetmaskForIp(address); }
         }
      }
      
      // The scan runs when there is no wifi DHCP info, or when a broadcast address is wanted and
      // no netmask was found.
      if( (dhcpInfo == null) || (forBroadcast && (netmask == 0)) )
      {
         Log.d(TAG, "getAdapterAddress, checking interfaces:");
         
         Enumeration<NetworkInterface> enumList = null;
         boolean ok = true;
         
         try           { enumList = NetworkInterface.getNetworkInterfaces(); }
         catch( SocketException e ) 
         {
            Log.w(TAG, "SocketException while getting network interfaces");
            ok = false;
         }
         catch( Exception e ) 
         {
            Log.w(TAG, "UException while getting network interfaces");
            ok = false;
         }
         
         // Any DHCP address is discarded here, so after a scan only scanned addresses count; if
         // enumeration failed, enumList is null and the loop is skipped, leaving the address
         // invalid.
         address = INVALID_IP_ADDR;
         int ethernetAddr = INVALID_IP_ADDR;
          
         while( enumList != null && enumList.hasMoreElements() )
         {
            NetworkInterface intf = enumList.nextElement();
            
            ok = true;
            try
            {
               // Interfaces that are down, virtual, loopback, lack multicast, or have no addresses
               // are skipped.
               ok = intf.isUp() &&
                     !intf.isVirtual() &&
                     !intf.isLoopback() &&
                     intf.supportsMulticast() &&
                     intf.getInetAddresses().hasMoreElements();
            }
            catch( SocketException e ) 
            {
               Log.w(TAG, "SocketException while checking network interface status");
               ok = false;
            } 
            catch( Exception e ) 
            {
               Log.w(TAG, "Exception while checking network interface status");
               ok = false;
            }
            
            if( ok )
            {
               Log.d(TAG, "checking interface '" + intf.getDisplayName() + "'addresses:");
               
               // Only interfaces named with an "eth" or "wlan" prefix are considered.
               boolean isEthernet = intf.getDisplayName().startsWith("eth");
               boolean isWifi = intf.getDisplayName().startsWith("wlan");
               
               if( !isWifi && !isEthernet ){ continue; }
               
               Enumeration<InetAddress> addrEnum = intf.getInetAddresses();
               while( addrEnum.hasMoreElements() )
               {
                  InetAddress newAddr = addrEnum.nextElement();
                  // An exact class match keeps IPv4 addresses only, so IPv6 addresses on the same
                  // interface are passed over.
                  if( newAddr.getClass() == Inet4Address.class )
                  {
                     String addrString = newAddr.getHostAddress();
                     ok = false;
                     
                     if( newAddr.isAnyLocalAddress() ) { Log.d(TAG, "any local address: " + addrString); }
                     else if ( newAddr.isMulticastAddress() ) { Log.d(TAG, "multicast address: " + addrString); }
                     else if ( newAddr.isLoopbackAddress() ) { Log.d(TAG, "loopback address: " + addrString); } 
                     else { ok = true; }
                     
                     if( !ok ) { continue; }
                     
                     // Only the first usable IPv4 address of each interface is taken; a later
                     // interface of the same kind overwrites an earlier one's value.
                     if( isWifi )
                     {
                        address = convertIpAddress(newAddr.getAddress());
                        Log.d(TAG, "usable wifi address: " + addrString + "(0x" + Integer.toHexString(address) + ")");
                        break;
                     }
                        
                     if( isEthernet )
                     {
                        ethernetAddr = convertIpAddress(newAddr.getAddress());
                        Log.d(TAG, "usable ethernet address: " + addrString + "(0x" + Integer.toHexString(ethernetAddr) + ")");
                     }
                     break;
                  }
               }
            }
         }
         
         // prefer ethernet interface
         if( ethernetAddr != INVALID_IP_ADDR ) { address = ethernetAddr; }
   
         // The netmask is recomputed for the chosen address even when forBroadcast is false, where
         // it is then not used.
         netmask = getInvertedNetmaskForIp(address);
      } //-- if checking interfaces
      
      if( address == INVALID_IP_ADDR )
      {
         Log.w(TAG, "No suitable IP address found!");
         return INVALID_IP_ADDR;
      }      
      
      if( forBroadcast && (netmask == 0) )
      {
          Log.w(TAG, "No suitable netmask found!");
          return INVALID_IP_ADDR;
      }
      
      if( forBroadcast )
      {
         address |= netmask;
         Log.d(TAG, "found broadcast address: 0x" + Integer.toHexString(address));
      }
      
      return address;
   }
   
   //--------------------------------------------------------------------------
   private int 
   getInvertedNetmaskForIp(int address)
   {
      // A return of 0 means no netmask, and callers treat 0 as not found.
      if( address == INVALID_IP_ADDR ) 
      {
         Log.e(TAG, "getInvertedNetmaskForIp(): invalid IP address given!");
         return 0;
      }
      
      Enumeration<NetworkInterface> netIntfEnum = null;
      
      try           { netIntfEnum = NetworkInterface.getNetworkInterfaces(); }
      catch( SocketException e ) 
      {
         Log.w(TAG, "Socket exception while getting network interface infos!");
         return 0;
      }
      catch( Exception e )       
      {
         Log.w(TAG, "Exception while getting network interface infos!");
         return 0;
      }

      while( (netIntfEnum != null) && netIntfEnum.hasMoreElements() )
      {
         Iterator<InterfaceAddress> ifAddrIter = 
               netIntfEnum.nextElement().getInterfaceAddresses().iterator();
         
         while( ifAddrIter.hasNext() )
         {
            InterfaceAddress ifAddr = ifAddrIter.next();
            byte[] addrBytes = ifAddr.getAddress().getAddress();
            // IPv6 interface addresses are skipped.
            if( addrBytes.length != 4 ) { continue; }
            
            short maskLen = ifAddr.getNetworkPrefixLength();
            int addr = convertIpAddress(addrBytes);
            
            // Only an interface address equal to the given one supplies the prefix; prefixes above
            // 32 are ignored.
            if( (maskLen > 32 ) || (addr != address) ) { continue; }
            
            // Shifting all ones right by the prefix leaves the host bits set, e.g. prefix 24 gives
            // 0x000000FF; Java masks int shift distances to five bits, so prefix 32 yields -1 >>>
            // 0, which is all ones.
            return -1 >>> maskLen;
         }
      }

      return 0;
   }
   
   //---------------------------------------------------------------------------
   private int
   convertIpAddress(byte[] address)
   {
      // Non-IPv4 input maps to INVALID_IP_ADDR.
      if( address.length != 4 ) { return INVALID_IP_ADDR; }
      
      int addr = 0;
      // Each byte is masked after widening so its sign extension does not spill into higher bits;
      // bytes 192,168,1,20 pack to 0xC0A80114.
      addr |= (((int)address[3]) & 0xff);
      addr |= (((int)address[2]) << 8 ) & 0xff00;
      addr |= (((int)address[1]) << 16) & 0xff0000;
      addr |= (((int)address[0]) << 24) & 0xff000000;
      return addr;
   }

	//---------------------------------------------------------------------------
	public int
	getWifiBroadcastIpAddr()
   {
		// Uses the same lookup as getWifiIpAddr, plus the netmask, so it can also return
		// INVALID_IP_ADDR.
		return getAdapterAddress(true);
   }
   
   //---------------------------------------------------------------------------
   public boolean
   getWifiConnected()
   {
      // getWifiEnabled is also true when an Ethernet interface was found, so this check passes on
      // a wired-only device.
      if( !getWifiEnabled() ) { return false; }
      
      if( m_ethernetInterface != null )
      {
         try
         {
            // A SocketException from isUp is ignored and the check falls through to the wifi
            // association test.
            if( m_ethernetInterface.isUp() ) { return true; }
         }
         catch( SocketException e ) {}
      }
      
      // A network id of -1 means wifi is not associated with any network.
      return m_wifiManager.getConnectionInfo().getNetworkId() != -1;
   }

   //---------------------------------------------------------------------------
   public boolean
   getWifiEnabled()
   {
      WifiManager wifiMan = wifiManager();
      if( wifiMan == null ) 
      { 
         Log.w(TAG, "getWifiEnabled(): wifi manager unavailable!");
         return false; 
      }
      // Having an Ethernet interface counts as enabled even when the wifi radio is off.
      return m_wifiManager.isWifiEnabled() || (m_ethernetInterface != null);
   }
   
   //---------------------------------------------------------------------------
   public boolean
   initWifi()
   {
      // Initialization only requires a WifiManager; once it succeeds, later calls return true
      // without checking again.
      if( m_wifiInitialized ) { return true; }
      
      if( wifiManager() == null ) { return false; }
      
      m_wifiInitialized = true;
      return true;
   }
   
   //---------------------------------------------------------------------------
   public WifiManager
   wifiManager()
   {
	   // Creation is retried on every call while the system service returns null.
	   if( m_wifiManager == null )
	   {
		  Context context = m_activity.getApplicationContext();
	      m_wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	      if( m_wifiManager == null ) 
	      {
	         Log.w(TAG, "Could not create Wifi manager!");
	      }
	      else
	      {
	         // The multicast lock is created only together with a non-null manager, so it stays
	         // null whenever the manager does.
	         m_wifiMulticastLock = m_wifiManager.createMulticastLock("fs16");
	      }
	   }
	   return m_wifiManager;
   }

   //---------------------------------------------------------------------------
   private DhcpInfo
   getWifiDhcpInfo()
   {
      WifiManager wifiMan = wifiManager();
	   if( wifiMan == null ) 
	   { 
	      return null; 
	   }
      
	   // DHCP info is read only when wifi is fully enabled and associated with a network; a wired
	   // link does not count here. Otherwise null is returned, and getAdapterAddress falls back to
	   // scanning interfaces.
	   if( m_wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED ) { return null; }
    
      if( m_wifiManager.getConnectionInfo().getNetworkId() == -1 ) { return null; }
      
      DhcpInfo info = m_wifiManager.getDhcpInfo();
      
      // A null result is still returned to the caller, which then falls back to the interface
      // scan.
      if( info == null ) { Log.w(TAG, "No wifi DHCP info available!"); }
      
      return info;
   }
   
   //---------------------------------------------------------------------------
   // private data
   
//--------------------------------------------------------------------------------------------------
// constant values
   
   private static final String TAG = "WifiDevice";
   private static final int INVALID_IP_ADDR = -1;
   
//--------------------------------------------------------------------------------------------------
// members

   private FS16Activity m_activity = null;
   /**
    * Created lazily by wifiManager(); other methods call that first and then use the field
    * directly.
    */
   private WifiManager m_wifiManager = null;
   /**
    * Used by enableReceiveWifiBroadcasts; set together with m_wifiManager.
    */
   private WifiManager.MulticastLock m_wifiMulticastLock = null;
   /**
    * Set by initWifi once a WifiManager exists; it is read only there.
    */
   boolean m_wifiInitialized = false;
   /**
    * Found once in the constructor and never refreshed, so an interface added later is not seen
    * here.
    */
   NetworkInterface m_ethernetInterface = null;
};
