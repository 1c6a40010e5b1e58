// Stand-in for the payment terminal's printer SDK (printer.sdk.aidl): the printer's AIDL-style
// interface as the app calls it. Get it from a bound IBinder with PrinterService.Stub.asInterface;
// PrinterStandInService serves an implementation that prints to the log.
// Alignment: 0 left, 1 centre, 2 right.
package printer.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterService extends IInterface {
    String DESCRIPTOR = "printer.sdk.aidl.PrinterService";

    void setAlignment(int alignment, PrinterCallback callback) throws RemoteException;

    void printText(String text, PrinterCallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontSize, PrinterCallback callback) throws RemoteException;

    void newLine(PrinterCallback callback) throws RemoteException;

    void lineWrap(int lines, PrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements PrinterService {
        static final int TRANSACTION_setAlignment = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_printText = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_printTextWithFont = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_newLine = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_lineWrap = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PrinterService) {
                return (PrinterService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_setAlignment: {
                    data.enforceInterface(DESCRIPTOR);
                    int alignment = data.readInt();
                    setAlignment(alignment, PrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_printText: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    printText(text, PrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_printTextWithFont: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    String typeface = data.readString();
                    float fontSize = data.readFloat();
                    printTextWithFont(text, typeface, fontSize, PrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_newLine: {
                    data.enforceInterface(DESCRIPTOR);
                    newLine(PrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_lineWrap: {
                    data.enforceInterface(DESCRIPTOR);
                    int lines = data.readInt();
                    lineWrap(lines, PrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements PrinterService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static IBinder binderOf(PrinterCallback callback) {
                return callback != null ? callback.asBinder() : null;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAlignment(int alignment, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(alignment);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_setAlignment, data);
            }

            @Override
            public void printText(String text, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(text);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_printText, data);
            }

            @Override
            public void printTextWithFont(String text, String typeface, float fontSize, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(text);
                data.writeString(typeface);
                data.writeFloat(fontSize);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_printTextWithFont, data);
            }

            @Override
            public void newLine(PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_newLine, data);
            }

            @Override
            public void lineWrap(int lines, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(lines);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_lineWrap, data);
            }
        }
    }
}
