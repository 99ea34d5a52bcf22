/*
 * Google Play's in-app billing service interface (API version 3), which apps copy in; written here in
 * its AIDL-generated Java form with the methods the program calls.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each call crosses a binder: the Proxy writes the arguments into a Parcel on the caller's side
 * and the Stub reads them back in onTransact on the service's side, so both sides must keep the
 * same argument order for every method.
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * onTransact's range check treats every code from isBillingSupported through
         * consumePurchase as one of these five, so the codes must stay consecutive, with
         * isBillingSupported first and consumePurchase last.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process yields the Stub itself, so calls are plain method calls
         * with no parceling; any other binder is wrapped in a Proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if(local instanceof IInAppBillingService)
                return (IInAppBillingService)local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // The descriptor query is answered before enforceInterface, because that transaction
            // carries no interface token.
            if(code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if(code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase)
                return super.onTransact(code, data, reply, flags);
            // enforceInterface checks the token that the Proxy's start writes first. All five
            // calls share the apiVersion and packageName prefix, so it is read once here.
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            // Both int-returning calls take exactly one more string, either the type or the
            // purchase token, so a single read serves both.
            if(code == TRANSACTION_isBillingSupported || code == TRANSACTION_consumePurchase)
            {
                int result = (code == TRANSACTION_isBillingSupported)
                    ? isBillingSupported(apiVersion, packageName, data.readString())
                    : consumePurchase(apiVersion, packageName, data.readString());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            Bundle result;
            if(code == TRANSACTION_getSkuDetails)
            {
                String type = data.readString();
                // The Bundle arrives as a flag int followed by its contents, as writeBundle writes
                // it; a flag of 0 means null, and nothing further is read.
                result = getSkuDetails(apiVersion, packageName, type, (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
            }
            else if(code == TRANSACTION_getBuyIntent)
                result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
            else
                result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        /**
         * Writes a 0 flag for null, or a 1 followed by the bundle. Proxy.readBundle and the
         * getSkuDetails branch of onTransact read the same layout.
         */
        static void writeBundle(Parcel parcel, Bundle bundle)
        {
            if(bundle == null)
            {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            bundle.writeToParcel(parcel, 0);
        }

        private static class Proxy implements IInAppBillingService
        {
            private final IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * The request Parcel is always recycled here. On success the caller owns the reply and
             * must recycle it, which readInt and readBundle do. On any failure the reply is
             * recycled before the exception is rethrown.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                Parcel reply = Parcel.obtain();
                try
                {
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows an exception that the remote side wrote in place of
                    // writeNoException, so a remote failure surfaces here rather than as misread
                    // result data.
                    reply.readException();
                }
                catch(RemoteException | RuntimeException e)
                {
                    reply.recycle();
                    throw e;
                }
                finally
                {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Writes the header in exactly the order onTransact reads it: the interface token,
             * then apiVersion, then packageName.
             */
            private static Parcel start(int apiVersion, String packageName)
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            private static int readInt(Parcel reply)
            {
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            /**
             * Reads the flag int first; 0 gives null, the same convention writeBundle uses.
             */
            private static Bundle readBundle(Parcel reply)
            {
                Bundle result = (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return result;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
            {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                return readInt(call(TRANSACTION_isBillingSupported, data));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
            {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                return readBundle(call(TRANSACTION_getSkuDetails, data));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
            {
                // The order sku, type, developerPayload must match the three readString calls in
                // onTransact's getBuyIntent branch.
                Parcel data = start(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return readBundle(call(TRANSACTION_getBuyIntent, data));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
            {
                // The type comes before the continuation token, matching onTransact; a null token
                // asks for the first page.
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return readBundle(call(TRANSACTION_getPurchases, data));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
            {
                Parcel data = start(apiVersion, packageName);
                data.writeString(purchaseToken);
                return readInt(call(TRANSACTION_consumePurchase, data));
            }
        }
    }
}
