/*
 * Discovers cameras on the local Wi-Fi network over multicast DNS, running as an AsyncTask.
 * doInBackground takes the phone's Wi-Fi address, binds a JmDNS instance to it, and lists services
 * of the configured type for up to three seconds. It then confirms each candidate by asking it
 * over HTTP for its MAC address. With no input profiles it returns every confirmed camera; with
 * input profiles it matches each by MAC and pushes every match to the handler through
 * publishProgress. onPostExecute gives the final array to the IScanner, and both onPostExecute and
 * onCancelled close JmDNS on a separate thread.
 */
package com.veltavo;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;
import com.obbefen.PublicDefine;
import com.obbefen.R;
import com.obbefen.comm.HTTPRequestSendRecv;

class ScanForCamerasByBonjour extends AsyncTask<ScanProfile[], ScanProfile, ScanProfile[]>
{
    private Context mContext;
    private Handler mHandler;
    private ProgressDialog dialog;
    private IScanner scanner;
    /**
     * Local Wi-Fi address, looked up on the first doInBackground call only when still null; JmDNS
     * is bound to it.
     */
    private InetAddress intf = null;
    private String cameraService;
    public static final String CAMERA_SERVICE = "_camera._tcp.local.";
    public static final String TXT_IP = "ip";
    public static final String TXT_MAC = "mac";
    public static final String TXT_PORT = "port";
    public static final long DEFAULT_TIMEOUT = 3000;
    /**
     * True in every constructor, so no progress dialog appears unless setSilence(false) is called
     * before execute.
     */
    private boolean silence;
    /**
     * Created in doInBackground; removeJmDNS closes it and sets it back to null.
     */
    private JmDNS jmdns = null;    
    
    private int index, status;
    /**
     * When true, every profile in the final array gets its own VOX status query after the array is
     * built.
     */
    private boolean shouldGetSnapshot;    
    
    /**
     * Kept so removeJmDNS can unregister the same listener instance that doInBackground
     * registered.
     */
    private SampleListener sl = null;
    
    /**
     * The four constructors differ only in whether a handler and a custom service type are given;
     * without a handler, per-camera progress is simply not dispatched.
     */
    public ScanForCamerasByBonjour (Context context, Handler handler, IScanner scanner)
    {
        super();
        mContext = context;
        mHandler = handler;
        cameraService = CAMERA_SERVICE;
        this.scanner = scanner;
        this.silence = true;
        shouldGetSnapshot = false;
    }
    
    public ScanForCamerasByBonjour (Context context, Handler handler, String cameraService, IScanner scanner)
    {
        super();
        mContext = context;
        mHandler = handler;
        this.cameraService = cameraService;
        this.scanner = scanner;
        this.silence = true;
        shouldGetSnapshot = false;
    }
    
    public ScanForCamerasByBonjour (Context context, IScanner scanner)
    {
        super();
        mContext = context;
        mHandler = null;
        cameraService = CAMERA_SERVICE;
        this.scanner = scanner;
        this.silence = true;
        shouldGetSnapshot = false;
    }
    
    public ScanForCamerasByBonjour (Context context, String cameraService, IScanner scanner)
    {
        super();
        mContext = context;
        mHandler = null;
        this.cameraService = cameraService;
        this.scanner = scanner;
        this.silence = true;
        shouldGetSnapshot = false;
    }
    
    public InetAddress getLocalIpAddress() throws Exception {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        
        @SuppressWarnings("deprecation")
        WifiInfo wifiinfo = wm.getConnectionInfo();
        int intaddr = wifiinfo.getIpAddress();
        
        byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
            (byte) (intaddr >> 24 & 0xff) } ;
        InetAddress addr = InetAddress.getByAddress(byteaddr);        
        
        Log.d("mbp", "Get local IP address: " + 
                String.format("found intaddr=%d, addr=%s, hostname = %s", intaddr, addr.toString(), addr.getHostName()));
        return addr;
    } 
    
    @Override
    protected ScanProfile[] doInBackground(ScanProfile[]... args) {
        
        // Only the first array is used; null or empty means report every confirmed camera,
        // otherwise only cameras matching these profiles are looked for.
        ScanProfile[] cps = args[0];
        ScanProfile[] scan_results = null;
        InetAddress[] scan_results_address = null;
        String[] scan_results_mac = null;
        int[] scan_results_port = null;
        int next_index = 0;
        
        if(intf == null){
            try {
                intf = getLocalIpAddress();
            } catch (Exception e) { e.printStackTrace(); }
        }
	
        if(jmdns == null){
            try {
                jmdns = JmDNS.create(intf);
            } catch (IOException e) {
                jmdns = null;
                e.printStackTrace(); 
                // Returning null here makes onPostExecute pass a null result to the scanner.
                return null;
            }
        }
        
        if(jmdns == null) return scan_results;
        
        sl = new SampleListener();
        jmdns.addServiceListener(cameraService, sl);
        // Blocks for up to DEFAULT_TIMEOUT (3000 ms) while collecting resolved services of the
        // configured type.
        ServiceInfo[] infos = jmdns.list(cameraService, DEFAULT_TIMEOUT);        
        if(infos != null && infos.length > 0){
            if(cps == null || cps.length == 0){
                // Sized for the worst case; next_index counts confirmed cameras, and slots past it
                // are dropped when the final array is built.
                scan_results_address = new InetAddress[infos.length];
                scan_results_mac = new String[infos.length];
                scan_results_port = new int[infos.length];
                
                String cam_ip, cam_mac_address;
                int cam_port;
                
                for(ServiceInfo info : infos){
                    if(info != null){

                        // In this branch the camera IP comes from the "ip" TXT property, while the
                        // matching branch uses the service's host address.
                        cam_ip = info.getPropertyString(TXT_IP);
                        cam_mac_address = info.getPropertyString(TXT_MAC);
                        cam_port = info.getPort();
                        
                        // Cancellation is checked once per service, before any HTTP request is
                        // made.
                        if(this.isCancelled()) {                
                            Log.d("mbp", "Cancelled during send_scan_request - Bonjour");
                            return null;
                        }                        

                        // Rejects a missing value, the literal text "null" and an empty string.
                        if(cam_ip != null && !cam_ip.equalsIgnoreCase("null") && !cam_ip.equalsIgnoreCase("")){
                            String http_get_mac_address = 
                                    "http://" + cam_ip + ":" + cam_port + 
                                    "/?action=command&command=" + "get_mac_address";
                            
                            String res = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);
                            if (res != null && res.equalsIgnoreCase(cam_mac_address)){
                                
                                try {
                                    // If the name lookup fails, this slot stays null, but the
                                    // port, MAC and counter still advance, so a result can carry a
                                    // null address.
                                    scan_results_address[next_index] = InetAddress.getByName(cam_ip);
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                                scan_results_port[next_index] = cam_port;
                                // The stored MAC is in the colon form from
                                // PublicDefine.add_colon_to_mac, while the comparison above uses
                                // the raw TXT value.
                                scan_results_mac[next_index] = PublicDefine.add_colon_to_mac(cam_mac_address);
                                next_index++;
                            }
                        }
                    }
                }
            }
            else
            {
                scan_results_address = new InetAddress[cps.length];
                scan_results_mac = new String[cps.length];
                scan_results_port = new int[cps.length];
                
                // The label lets a confirmed match jump to the next profile, so each profile
                // yields at most one result and next_index never exceeds cps.length.
                scan_cam_loop:
                for(int j = 0; j < cps.length; j++){
                    
                    // Profiles whose address is on another subnet are never probed; they are
                    // published with inLocal false but not added to the returned array.
                    if(shouldSkipScannning(cps[j])){
                        ScanProfile scanned_camera = new ScanProfile(
                                cps[j].get_inetAddress(),
                                cps[j].get_port(),
                                cps[j].get_MAC()
                                );
                        scanned_camera.setInLocal(false);
                        
                        publishProgress(scanned_camera);
                        
                        continue;
                    }
                    // Colons are stripped so the profile MAC can be compared with the "mac" TXT
                    // property.
                    String cp_mac = PublicDefine.strip_colon_from_mac(cps[j].get_MAC());                    
                    
                    String cam_ip, cam_mac_address;
                    int cam_port;                    
                    
                    for(ServiceInfo info : infos){
                        if(info != null){
                            
                            cam_ip = info.getHostAddress();
                            cam_mac_address = info.getPropertyString(TXT_MAC);
                            cam_port = info.getPort();
                            
                            if(this.isCancelled()) {                
                                Log.d("mbp", "Cancelled during send_scan_request - Bonjour");
                                return null;
                            }
                            
                            // The MAC is matched before any HTTP request, so only the service that
                            // advertises this profile's MAC is contacted.
                            if(cam_ip != null && !cam_ip.equalsIgnoreCase("null") && !cam_ip.equalsIgnoreCase("")
    	                            		&& cp_mac.equalsIgnoreCase(cam_mac_address)){
                                
                                String http_get_mac_address = 
                                        "http://" + cam_ip + ":" + cam_port + 
                                        "/?action=command&command=" + "get_mac_address";

                                Log.d("mbp", "@@@ Bonjour: get mac cmd: " + http_get_mac_address);
                                
                                String res = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);

                                Log.d("mbp", "@@@ Bonjour: get mac res: " + res);
                                
                                if (res != null && res.equalsIgnoreCase(cam_mac_address)){
                                    
                                    try {
                                        scan_results_address[next_index] = InetAddress.getByName(cam_ip);
                                    } catch (UnknownHostException e) {
                                        e.printStackTrace();
                                    }
                                    scan_results_port[next_index] = cam_port;
                                    // The caller's MAC is kept in its own form rather than the TXT
                                    // value.
                                    scan_results_mac[next_index] = cps[j].get_MAC();
                                    
                                    ScanProfile scanned_camera = new ScanProfile(
                                            	scan_results_address[next_index],
                                            	scan_results_port[next_index],
                                            	scan_results_mac[next_index]
                                            	);
                                    scanned_camera.setInLocal(true);
                                    
                                    // This VOX query and the published profile belong to this
                                    // object only; the final array is rebuilt as new ScanProfile
                                    // objects and does not carry this state.
                                    checkVoxStatus(scanned_camera);
                                    publishProgress(scanned_camera);
                                    next_index++;
                                    continue scan_cam_loop;
                                }
                            }
                        }
                    }

                }
            }
        }

        
        // If nothing was confirmed, scan_results stays null and the scanner receives null.
        if(next_index > 0){
            scan_results = new ScanProfile[next_index];
            for(int i = 0; i < next_index; i++){
                scan_results[i] = new ScanProfile(
                        scan_results_address[i],
                        scan_results_port[i],
                        scan_results_mac[i]);
            }
            
            // Query the VOX status of each found camera when requested.
            if(shouldGetSnapshot)
            {
                // Each query is a blocking HTTP request, so cancellation is checked after each
                // one.
                for(int j = 0; j < scan_results.length; j++){ 
                    checkVoxStatus(scan_results[j]);
                    
                    if(this.isCancelled()) {                
                        Log.d("mbp", "Cancelled after updateVox - Bonjour");
                        return null;
                    }                
                }
            }
        }
        
        return scan_results;
    }
    
    /**
     * Sends vox_get_status and sets the VOX flag only when the reply starts with the command name;
     * null or other replies leave the profile unchanged.
     */
    private void checkVoxStatus(ScanProfile camProfile)
    {
        if(camProfile != null){

            String res;

            String device_addr = camProfile.get_inetAddress().getHostAddress();                
            String device_address_port = device_addr + ":" + camProfile.get_port();
            String cmd = "/?action=command&command=vox_get_status";
            String http_addr = String.format("%1$s%2$s%3$s", 
                    "http://", device_address_port, cmd);                
            res = HTTPRequestSendRecv.sendRequest_block_for_response(http_addr, camProfile.getBasicAuth_usr(), camProfile.getBasicAuth_pass());
            if(res != null && res.startsWith("vox_get_status")){
                // Skips the command name plus two characters after it; for example,
                // "vox_get_status: 1" is cut at index 16, leaving "1". A reply that is not numeric
                // there throws NumberFormatException.
                String str_value = res.substring(1+"vox_get_status".length()+1);
                int vox_status = Integer.parseInt(str_value);
                if(vox_status == 0){// Vox disabled
                    camProfile.setVoxEnabled(false);
                }
                else {// Vox enabled
                    camProfile.setVoxEnabled(true);
                }
            }
        }     
    }
    
    /**
     * Returns true only when the profile has an address whose network part differs from the
     * phone's DHCP network; a profile without an address is always scanned.
     */
    private boolean shouldSkipScannning(ScanProfile cp)
    {
        if(cp.get_inetAddress() != null){
        
            WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi.getDhcpInfo();
            
            // DhcpInfo stores the address and netmask with the first octet in the low byte, so the
            // camera bytes below are packed the same way before masking.
            int int_dhcp_network_addr = (dhcp.ipAddress & dhcp.netmask );

            byte[] array_cam_addr = cp.get_inetAddress().getAddress();
            int int_cam_addr = 0;
            for(int k = 0; k < array_cam_addr.length; k++){
                int_cam_addr |= (array_cam_addr[k] & 0xFF) << (k*8);// Little Endian
            }
            int int_cam_network_addr = (int_cam_addr & dhcp.netmask);

            // Compare the network address
            if(int_dhcp_network_addr != int_cam_network_addr){
                Log.d("mbp", cp.get_MAC() + " is not in local, should skip scannning");
                return true;
            }
        }
        
        Log.d("mbp", cp.get_MAC() + " is in local, go to scanning");
        return false;
    }
    
    @Override
    protected void onPreExecute() {
        
        // Runs on the UI thread before doInBackground; the dialog cannot be dismissed by the user
        // and is closed in onPostExecute or onCancelled.
        if(!silence){
            dialog = new ProgressDialog(mContext);
            Spanned msg = Html.fromHtml(
                    "<big>" + mContext.getString(R.string.scanningdots) + "</big>"
                    );
            dialog.setMessage(msg);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        } 
    }    
    
    @Override
    protected void onProgressUpdate(ScanProfile... value) {
        // dispatchMessage runs the handler at once on the UI thread rather than queuing the
        // message; what is 3 and obj is the published profile.
        if(mHandler != null) mHandler.dispatchMessage(Message.obtain(mHandler, 3, value[0]));
    }
    
    @Override
    protected void onPostExecute(ScanProfile[] result) {
        
        Log.d("mbp", "Bonjour thread finished...");
        	
    	// Called with null when JmDNS could not be created or no camera was confirmed; the status
    	// and index fields are passed along as they stand.
    	scanner.updateScanResult(result, status, index);
    	
        // IllegalArgumentException is ignored because dismiss throws it when the dialog's window
        // is no longer attached.
        if(dialog != null && dialog.isShowing()){
            try{
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
             // Do nothing
            }             
        }
        // Closing JmDNS on a new thread keeps network shutdown off the UI thread.
        new Thread(new Runnable(){
            public void run(){
                removeJmDNS();
            }
        }).start();
        
    }
    
    @Override
    protected void onCancelled() {
        Log.d("mbp", "Bonjour scan - onCancelled...");
        
        if(dialog != null && dialog.isShowing()){
            try {
                dialog.dismiss();
            }
            catch(Exception e){// Do nothing
            }                
        }
        
        new Thread(new Runnable(){
            public void run(){
                removeJmDNS();
            }
        }).start();                    
    }
    
    private void removeJmDNS()
    {
        if(jmdns != null){
            jmdns.removeServiceListener(cameraService, sl);
            Log.d("mbp", "Service listener removed...");
            
            try {
                jmdns.close();
                Log.d("mbp", "JmDNS closed...");
                
                jmdns = null;
            }
            catch(Exception e){// Do nothing
            }
        }
    }
    
    public String getCameraService() {
        return cameraService;
    }

    /**
     * removeJmDNS unregisters the listener under the current value, so this must match the type in
     * use while a scan is running.
     */
    public void setCameraService(String cameraService) {
        this.cameraService = cameraService;
    }
    
    /**
     * Only prints events; the scan results come from jmdns.list, not from these callbacks.
     */
    private class SampleListener implements ServiceListener, ServiceTypeListener {
        
        @Override
        public void serviceAdded(ServiceEvent event) {
            System.out.println("ADD: " + event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            System.out.println("REMOVE: " + event.getName());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            System.out.println("RESOLVED: " + event.getName());
        }
        
        @Override
        public void subTypeForServiceTypeAdded(ServiceEvent event) {
        }

        @Override
        public void serviceTypeAdded(ServiceEvent event) {
            System.out.println("TYPE: " + event.getType());
        }
    }
    
    
    public void setSilence(boolean silence)
    {
    	this.silence = silence;
    }
    
    public void setShouldGetSnapshot(boolean shouldGetSnapshot)
    {
        this.shouldGetSnapshot = shouldGetSnapshot;
    }    
}
