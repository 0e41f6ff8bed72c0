package prirenia.amulya_mica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzProbeTlsTest {
    @Test
    public void probe() throws Exception {
        TestServer s = new TestServer().start(); java.util.logging.Logger l = java.util.logging.Logger.getLogger("com.sun.net.httpserver"); l.setLevel(java.util.logging.Level.ALL); java.util.logging.ConsoleHandler h = new java.util.logging.ConsoleHandler(); h.setLevel(java.util.logging.Level.ALL); l.addHandler(h);
        s.replies.put("/x", "hello");
        try {
            for (java.security.Provider p : java.security.Security.getProviders()) System.out.println("PROVIDER " + p.getName());
            System.out.println("DEFAULT CTX " + javax.net.ssl.SSLContext.getDefault().getProvider());
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://api.example/x").openConnection();
            System.out.println("PROBE code " + c.getResponseCode());
        } catch (Throwable t) { System.out.println("PROBE fail " + t); t.printStackTrace(System.out); }
        finally { s.stop(); }
    }
}
