/*
 * Tracks whether Wi-Fi or any network is available and tells registered listeners when that
 * changes, by receiving connectivity broadcasts. One static instance is kept: create replaces it,
 * and getInstance makes one without a Context if none exists. The Context is held weakly, and
 * start and stop register and unregister the receiver with it. onReceive compares the new state
 * with the last stored Wi-Fi, data and overall flags, calls every listener only when one differs,
 * and then stores the new values.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NetworkListeningInterface extends BroadcastReceiver
{
    /**
     * Held weakly so that this receiver does not keep the Context alive. Callers check it for null
     * both before and after get().
     */
    private WeakReference<Context> context;
    private ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * Shared instance. onReceive stores its last-seen flags here rather than on the object that
     * received the broadcast.
     */
    private static NetworkListeningInterface instance = null;
    /**
     * Last overall result from onReceive. It is static, so every instance shares it.
     */
    public static boolean bConnected = false;

    /**
     * Obtained on first use and then reused.
     */
    ConnectivityManager connManager;
    /**
     * Last-seen states, which onReceive and manualNetworkCheck compare against and update.
     */
    boolean wifiConnected;
    boolean dataConnected;
    boolean canUseData;

    // must have a Context to get a connection manager
    private NetworkListeningInterface () {}

    private NetworkListeningInterface (Context context)
    {
        this.context = new WeakReference<>(context);
    }

    // guaranteed to create a new NLI
    public static NetworkListeningInterface create (Context context)
    {
        // Replaces any earlier instance. Listeners registered on the old instance are not carried
        // over.
        instance = new NetworkListeningInterface(context);
        return instance;
    }

    /**
     * May create an instance with no Context. Such an instance cannot register the receiver, and
     * its manualNetworkCheck() returns true.
     */
    public static NetworkListeningInterface getInstance ()
    {
        if (instance == null)
        {
            instance = new NetworkListeningInterface();
        }
        return instance;
    }

    public static NetworkListeningInterface getInstance (Context c)
    {
        if (getInstance() == null)
        {
            instance = create(c);
        }
        else if (getInstance().context == null)
        {
            instance.context = new WeakReference<>(c);
        }
        return getInstance();
    }


    public void addListener(Listener listener)
    {
        if(listeners == null)
        {
            listeners = new ArrayList<>();
        }
        if (listener != null)
        {
            try
            {
                // Re-adding an existing listener moves it to the end of the list instead of
                // duplicating it.
                if (this.listeners.contains(listener))
                {
                    this.listeners.remove(listener);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            this.listeners.add(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        if (this.listeners.contains(listener))
        {
            this.listeners.remove(listener);
        }
    }

    public void removeListeners()
    {
        // Replaces the list rather than clearing it, so a loop already running over the old list
        // is not affected.
        this.listeners = new ArrayList<>();
    }

    public void start()
    {
        register();
    }

    public void stop()
    {
        unregister();
    }

    public void destroy()
    {
        unregister();
    }

    /**
     * Returns true whenever no live Context is available.
     */
    public boolean manualNetworkCheck()
    {
        if (context != null)
        {
            if (context.get() != null)
            {
                return manualNetworkCheck(context.get());
            }
            return true;
        }
        return true;
    }

    /**
     * Any failure, including a missing Context, is swallowed and leaves the receiver unregistered.
     */
    private void register()
    {
        try
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (context != null)
            {
                if (context.get() != null)
                {
                    context.get().registerReceiver(this, intentFilter);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void unregister()
    {
        // Unregistering a receiver that is not registered throws inside this try and is only
        // printed, so stop and destroy may both be called.
        try
        {
            if (context != null)
            {
                if (context.get() != null)
                {
                    context.get().unregisterReceiver(this);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Static, and it caches the manager on the shared instance from the application context. A
     * network that is still connecting also counts as connected.
     */
    public static boolean checkConnectivity (Context context)
    {
        boolean bOK = false;
        if (getInstance().connManager == null)
        {
            getInstance().connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo netInfo = getInstance().connManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            bOK = true;
        }

        return bOK;
    }

    /**
     * Needs a live Context the first time, to obtain the manager. Returns true only for an active
     * Wi-Fi network that is fully connected, not one still connecting.
     */
    public boolean isWifiConnected ()
    {
        if (connManager == null)
        {
            connManager = (ConnectivityManager) context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context)
    {
        return getInstance(context).isWifiConnected();
    }

    // true when any network is connected or connecting
    public static boolean hasInternet(Context context)
    {
        return checkConnectivity(context);
    }

    /**
     * Stores the flags as well as returning them, so the next onReceive compares against these
     * values.
     */
    public boolean manualNetworkCheck(Context context)
    {
        wifiConnected = isWifiConnected();
        dataConnected = hasInternet(context);
        return wifiConnected || dataConnected;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Exceptions from one listener are printed and do not stop the remaining listeners from
        // being called.
        boolean wifiOK = isWifiConnected();

        instance.canUseData = true;
        boolean dataOK = hasInternet(context);

        boolean networkOK = wifiOK || dataOK;

        if (bConnected != networkOK || instance.dataConnected != dataOK || instance.wifiConnected != wifiOK)
        {
            for (Listener listener : this.listeners)
            {
                try
                {
                   listener.onNetworkStateChanged(wifiOK, dataOK);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Stored after notifying, so that the next broadcast is compared with this one.
        instance.wifiConnected = wifiOK;
        instance.dataConnected = dataOK;
        bConnected = networkOK;
    }

    public interface Listener
    {
        void onNetworkStateChanged (boolean wifiOK, boolean dataOK);
    }
}
