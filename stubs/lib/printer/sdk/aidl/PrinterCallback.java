// Stand-in for the payment terminal's printer SDK (printer.sdk.aidl): the AIDL-style callback
// a print call reports its result to (true when the call was carried out).
package printer.sdk.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterCallback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;
}
