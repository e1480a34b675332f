/*
 * Wraps a Safe Browsing response held either as the framework SafeBrowsingResponse or as a
 * boundary proxy. Each constructor sets one form, and c() or b() builds the other through e0_2.c()
 * on first use, then caches it.
 */
package g1;

import android.webkit.SafeBrowsingResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.SafeBrowsingResponseBoundaryInterface;

public class z_2 extends f1.a_2 {

    public SafeBrowsingResponse a;

    public SafeBrowsingResponseBoundaryInterface b;

    public z_2(SafeBrowsingResponse frameworkResponse) {
        this.a = frameworkResponse;
    }

    public z_2(InvocationHandler invocationHandler) {
        this.b = k4.a_2.a(SafeBrowsingResponseBoundaryInterface.class, invocationHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void a(boolean allowReporting) {
        // The framework branch is checked first, so it wins when both d0_2.z checks hold; if
        // neither holds, d0_2.a() is thrown.
        if (d0_2.z.a()) {
            // Use the framework SafeBrowsingResponse.
            p_2.e(c(), allowReporting);
        } else if (d0_2.z.d()) {
            b().showInterstitial(allowReporting);
        } else {
            throw d0_2.a();
        }
    }

    public final SafeBrowsingResponseBoundaryInterface b() {
        // Null only for instances built from a framework response, where a is already set.
        if (b == null) {
            b = k4.a_2.a(
                    SafeBrowsingResponseBoundaryInterface.class,
                    e0_2.c().b(a));
        }
        return b;
    }

    public final SafeBrowsingResponse c() {
        // Null only for handler-built instances, where b is already set.
        if (a == null) {
            a = e0_2.c().a(Proxy.getInvocationHandler(b));
        }
        return a;
    }
}
