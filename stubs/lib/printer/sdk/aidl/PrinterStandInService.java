// Stand-in for the payment terminal's printer (printer.sdk.aidl): a bound service whose binder
// implements PrinterService and "prints" each receipt line to the log (tag "PrinterService"),
// prefixed with its alignment and font size. Bind it with
// new Intent(ACTION_BIND).setPackage(context.getPackageName()) or an explicit Intent for this class,
// and turn the IBinder into a PrinterService with PrinterService.Stub.asInterface(binder).
package printer.sdk.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Nothing reaches paper: text waits in a buffer until a newline, newLine or lineWrap, then goes to
 * the log with the alignment and font size in force at that moment. Every call reports success to
 * its callback, so printer faults never show here.
 */
public class PrinterStandInService extends Service {
    public static final String ACTION_BIND = "printer.sdk.aidl.action.BIND_PRINTER";

    private static final String TAG = "PrinterService";

    private final PrinterService.Stub binder = new PrinterService.Stub() {
        private final StringBuilder line = new StringBuilder();
        private int alignment = 0;
        private float fontSize = 24f;

        private void flush() {
            String align = alignment == 1 ? "centre" : alignment == 2 ? "right" : "left";
            Log.i(TAG, "[" + align + " " + fontSize + "] " + line);
            line.setLength(0);
        }

        private void append(String text) {
            if (text == null) {
                return;
            }
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    flush();
                } else {
                    line.append(ch);
                }
            }
        }

        private void done(PrinterCallback callback) throws RemoteException {
            if (callback != null) {
                callback.onRunResult(true);
            }
        }

        @Override
        public synchronized void setAlignment(int alignment, PrinterCallback callback) throws RemoteException {
            this.alignment = alignment;
            done(callback);
        }

        @Override
        public synchronized void printText(String text, PrinterCallback callback) throws RemoteException {
            append(text);
            done(callback);
        }

        @Override
        public synchronized void printTextWithFont(String text, String typeface, float fontSize, PrinterCallback callback) throws RemoteException {
            this.fontSize = fontSize;
            append(text);
            done(callback);
        }

        @Override
        public synchronized void newLine(PrinterCallback callback) throws RemoteException {
            flush();
            done(callback);
        }

        @Override
        public synchronized void lineWrap(int lines, PrinterCallback callback) throws RemoteException {
            if (line.length() > 0) {
                flush();
            }
            Log.i(TAG, "(paper fed " + lines + " lines)");
            done(callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
