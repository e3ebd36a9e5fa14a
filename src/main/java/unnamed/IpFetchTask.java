package unnamed;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.AboutActivity;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class IpFetchTask implements Runnable {
    final AboutActivity activity;

    public IpFetchTask(AboutActivity activity) {
        this.activity = activity;
    }

    /**
     * Does network I/O, so run it off the main thread; after an IOException, or on a page without
     * the address (a captive portal, a new layout), ipAddress keeps its previous value.
     */
    public final void run() {
        Document document;
        String ip;
        try {
            // Read the public IP address shown on the checkip page
            document = Jsoup.connect("http://www.checkip.org").get();
            Element yourIp = document.getElementById("yourip");
            Element header = yourIp == null ? null : yourIp.select("h1").first();
            if (header == null) {
                return;
            }
            ip = header.select("span").text();
        }catch (IOException e) {
            Logger.e(AboutActivity.getLogTag(), "In getDeviceInfo of About, IOException !");
            Logger.e(AboutActivity.getLogTag(), e);
            return;
        }
        // Written from the worker thread, not the UI thread.
        activity.ipAddress = ip;
    }
}
