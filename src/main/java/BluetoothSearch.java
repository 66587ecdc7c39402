/*
 * Finds nearby Bluetooth devices and looks up a serial port service on a chosen one, and serves as
 * its own listener for the discovery callbacks. startSearch clears the owner's on-screen list and
 * the devices vector, and discovery then fills both together, so a list index also indexes
 * devices. findSerialService starts a service search and waits on this object's monitor until
 * serviceSearchCompleted sets searchDone and notifies. It then turns the kept record into a
 * connection URL.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

// pakiety: 0x00 0x08 < > zapytanie o wynik testu (bez danych)
//          0x00 0x02 > < wynik testu (bez danych)

public final class BluetoothSearch implements DiscoveryListener {
    public PhoneProxyMidlet owner;
    public ServiceRecord serviceRecord;
    public Vector devices;
    public boolean searchDone;

    public BluetoothSearch(PhoneProxyMidlet midlet) {
        owner = midlet;
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        } catch (Exception e) {
        }
    }

    public final void startSearch() {
        owner.deviceList.deleteAll();
        devices = new Vector();
        try {
            LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            // With no inquiry running, no inquiryCompleted callback will come, so the owner's list
            // commands are restored here.
            owner.searchFinished();
        }
    }

    public final void cancelSearch() {
        try {
            LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
        } catch (Exception e) {
        }
    }

    public final boolean isReachable(int index) {
        String name;
        try {
            // Passing true forces a fresh name query to the remote device, so an out-of-range
            // device throws here or yields null.
            name = ((RemoteDevice) devices.elementAt(index)).getFriendlyName(true);
        } catch (Exception e) {
            return false;
        }
        if (name == null)
            return false;
        else
            return true;
    }

    public static String localAddress() {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (BluetoothStateException e) {
            // A fixed twelve-character fallback keeps the substring calls in testProxy within
            // bounds.
            return "000000000000";
        }
    }

    public final String findSerialService(int index) {
        UUID[] uuids;
        uuids = new UUID[1];
        // Serial Port Profile
        uuids[0] = new UUID("0000110100001000800000805f9b34fb", false);
        // Cleared before each search so that a record or completion flag from an earlier search
        // cannot be read as this one's.
        serviceRecord = null;
        searchDone = false;
        try {
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, uuids, (RemoteDevice) devices.elementAt(index), this);
        } catch (Exception e) {
            return null;
        }
        try {
            synchronized (this) {
                // The loop also covers a completion that arrived before wait, when searchDone is
                // already true.
                while (!searchDone)
                    this.wait();
            }
        } catch (Exception e) {
            return null;
        }
        if (serviceRecord != null) {
            try {
                return serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            } catch (Exception e) {
                return null;
            }
        } else
            return null;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass classInfo) {
        if (devices.indexOf(device) != -1)
            return;
        // skip phones (major device class 0x200)
        if (classInfo.getMajorDeviceClass() == 0x200)
            return;
        try {
            // The device is appended to the list before it is added to devices, so a failed name
            // lookup leaves it out of both and keeps their indexes aligned.
            owner.deviceList.append(device.getFriendlyName(true), null);
        } catch (Exception e) {
            return;
        }
        devices.addElement(device);
    }

    public final void inquiryCompleted(int discType) {
        // discType is not checked, so a cancelled or failed inquiry ends the same way as a
        // finished one.
        owner.searchFinished();
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        synchronized (this) {
            // Set whatever respCode says, so findSerialService wakes even when the search failed.
            searchDone = true;
            this.notify();
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Each batch with records overwrites serviceRecord with its first entry, so the last batch
        // wins.
        if (servRecord.length > 0)
            serviceRecord = servRecord[0];
    }
}
