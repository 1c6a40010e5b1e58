// Stand-in for the payment terminal's printer SDK (printer.sdk.aidl): the printer's AIDL-style
// interface as the app calls it. Get it from a bound IBinder with PrinterService.Stub.asInterface;
// PrinterStandInService serves an implementation that prints to the log.
// Alignment: 0 left, 1 centre, 2 right.
package printer.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterService extends IInterface {
    String DESCRIPTOR = "printer.sdk.aidl.PrinterService";

    void setAlignment(int alignment, PrinterCallback callback) throws RemoteException;

    void printText(String text, PrinterCallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontSize, PrinterCallback callback) throws RemoteException;

    void newLine(PrinterCallback callback) throws RemoteException;

    void lineWrap(int lines, PrinterCallback callback) throws RemoteException;

    /** The service side; PrinterStandInService runs in the app's process, so the binder is always local. */
    abstract class Stub extends Binder implements PrinterService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterService asInterface(IBinder obj) {
            return obj == null ? null : (PrinterService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
