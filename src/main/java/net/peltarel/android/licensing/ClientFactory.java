/*
 * Finds the installed packages that export all four content providers the licensing protocol talks
 * to, and wraps each one as a Client. getClients asks the PackageManager for every installed
 * package along with its providers and hands each one to getClient. getClient compares the
 * package's provider authorities with the four URIs that Client derives from that package name.
 * One specific package name is dropped with an error log when the store-client utilities reject
 * it.
 */
package net.peltarel.android.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

import net.peltarel.android.licensing.smart.SMartClientUtils;

final class ClientFactory {
    
    /**
     * Returns a possibly empty array, never null, in the order getInstalledPackages lists the
     * packages.
     */
    static Client[] getClients(Context ctx) {
        
        final ArrayList<Client> clientList = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        
        // GET_PROVIDERS fills pi.providers; without it getClient would see null and reject every
        // package.
        List<PackageInfo> pis = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo pi : pis) {
            Client c = getClient(pm, pi);
            
            // This package is dropped even when it exposes all four providers, unless
            // isClientInstalled accepts it.
            if ("net.smart.appstore.client".equals(pi.packageName) && !SMartClientUtils.isClientInstalled(ctx)) {
                Logger.e("SMart Client's signature is invalid!!", ClientFactory.class);
            } else if (c != null) {
                clientList.add(c);
            }
            
        }

        Logger.d("所有符合四個Provider的client數目: " + clientList.size(), ClientFactory.class);
        
        return clientList.toArray(new Client[clientList.size()]);
    }
    
    /**
     * Yields a Client only when all four expected authorities occur among the package's providers,
     * and null otherwise. For example, a package with only the license and user-info providers
     * yields null.
     */
    private static Client getClient(PackageManager pm, PackageInfo pi) {
        String licenseAuthority, checkAppManagedAuthority, userInfoAuthority, userOpenAuthority;
        boolean licensePvAble, appServedPvAble, userInfoPvAble, userOpenPvAble;
        licensePvAble = appServedPvAble = userInfoPvAble = userOpenPvAble = false;
        
        String packageName = pi.packageName;
        licenseAuthority = Client.licenseProvderUri(packageName).getAuthority();
        checkAppManagedAuthority = Client.checkAppManagedProvderUri(packageName).getAuthority();
        userInfoAuthority = Client.userInfoProvderUri(packageName).getAuthority();
        userOpenAuthority = Client.userOpenProviderUri(packageName).getAuthority();
        
        ProviderInfo[] pvs = pi.providers;
        if(pvs == null) return null; 
        
        // The else-if chain matches each provider against at most one still-missing authority. The
        // break branch can only run after all four flags are set.
        for (ProviderInfo pv : pvs) {
            String authority = pv.authority;
            
            if (!licensePvAble && licenseAuthority.equals(authority)) {
                licensePvAble = true;
            } else if (!appServedPvAble && checkAppManagedAuthority.equals(authority)) {
                appServedPvAble = true;
            } else if (!userInfoPvAble && userInfoAuthority.equals(authority)) {
                userInfoPvAble = true;
            } else if (!userOpenPvAble && userOpenAuthority.equals(authority)) {
                userOpenPvAble = true;
            } else if (licensePvAble && appServedPvAble && userInfoPvAble && userOpenPvAble) {
                break;
            }
        }
        
        if (licensePvAble && appServedPvAble && userInfoPvAble && userOpenPvAble) {
            if (Logger.DEBUG) {
                Logger.d("Has client with " + packageName, ClientFactory.class);
            }
            ApplicationInfo ai = pi.applicationInfo;
            CharSequence appName = ai.loadLabel(pm);
            return new Client(packageName, appName.toString());
        }
        return null;
    }
}
