/*
 * Helpers shared by the core tests. setUp starts ConfigServer, points the app at it, logs out any
 * leftover account, resets StandIn and initialises the DeviceManager singleton only on the first
 * call per JVM, registering the inited-event counter before that first init. register,
 * loginAttempt and login wrap the asynchronous account calls and retry while a call is refused
 * because the previous task is still busy. Result turns each listener answer into a blocking get
 * or error with a 30 second limit.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.settings.AccountCodec;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.stub.ConfigServer;
import com.nordaren.stub.StandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared by the core tests: the config server and one init per JVM, a fresh stand-in world and no login per test. */
public final class SdkTestSupport {
    static final String COUNTRY = "US";
    /**
     * Counts inited events over the whole JVM; its listener is registered once, before the first
     * init.
     */
    static final AtomicInteger initedEvents = new AtomicInteger();
    /**
     * Counter behind newName, so names never repeat within a JVM.
     */
    private static final AtomicInteger names = new AtomicInteger();
    /**
     * Static, so xmInit runs only in the first setUp of the JVM, whichever test class calls it.
     */
    private static boolean inited;
    private static boolean counting;

    private SdkTestSupport() {
    }

    public static IXmSystem setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigServer.start();
        ConfigServer.pointApp(app);
        IXmSystem sys = DeviceManager.getInstance();
        // A login left by an earlier test would make xmLogin throw AccountLoggedInException in the
        // next one.
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
        StandIn.get().reset();
        if (!inited) {
            countInitedEvents();
            Result<Void> r = new Result<>();
            sys.xmInit(app, COUNTRY, r);
            r.get();
            inited = true;
        }
        return sys;
    }

    /** Called before the JVM's first init, whichever test makes it. */
    public static synchronized void countInitedEvents() {
        // counting keeps this to one listener; a second registration would count each event twice.
        if (!counting) {
            counting = true;
            DeviceManager.getInstance().xmGetSysEventDistributor().registerOnInitedListener(new XmSysEvent.OnInitedListener() {
                @Override
                public void onInited() {
                    initedEvents.incrementAndGet();
                }
            });
        }
    }

    public static String newName() {
        // The third call, for example, yields user3 followed by the fixed suffix.
        return "user" + names.incrementAndGet() + "@example.com";
    }

    public static String encoded(String name) {
        return AccountCodec.encode(name);
    }

    public static void register(IXmSystem sys, String name, String psw) throws Exception {
        Result<Void> code = new Result<>();
        // The previous request's task clears itself only after answering, so a back-to-back one may find it busy.
        while (!sys.xmGetAccountManager().xmGetVerifycode(name, code)) {
            Thread.sleep(20);
            // Each retry hands in a fresh Result, so no answer from a refused try can be mistaken
            // for the retried one.
            code = new Result<>();
        }
        code.get();
        Result<Void> reg = new Result<>();
        // Registers with the code StandIn issued for the encoded name, so the code check passes.
        while (!sys.xmGetAccountManager().xmRegisterAccount(name, StandIn.get().verifyCodeOf(encoded(name)), psw, reg)) {
            Thread.sleep(20);
            reg = new Result<>();
        }
        reg.get();
    }

    public static XmAccount login(IXmSystem sys, String name, String psw) throws Exception {
        return loginAttempt(sys, name, psw).get();
    }

    /** A login call, repeated while the previous login task has answered but not yet cleared itself. */
    static Result<XmAccount> loginAttempt(IXmSystem sys, String name, String psw) throws Exception {
        Result<XmAccount> r = new Result<>();
        while (!sys.xmLogin(name, psw, r)) {
            Thread.sleep(20);
            r = new Result<>();
        }
        return r;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A nanoTime deadline, so changes to the wall clock cannot shorten or stretch the 30
        // second limit.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.call()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not met in 30 s");
            Thread.sleep(20);
        }
    }

    /** Waits for one answer of an SDK call, as either listener type. */
    public static final class Result<T> implements OnXmListener<T>, OnXmSimpleListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because the callbacks may run on another thread than the one blocked in get or
         * error.
         */
        private volatile T value;
        private volatile XmErrInfo error;

        @Override
        public void onSuc(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onSuc() {
            done.countDown();
        }

        @Override
        public void onErr(XmErrInfo info) {
            error = info;
            done.countDown();
        }

        public T get() throws InterruptedException {
            if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("no answer in 30 s");
            // An error answer fails get with its id, code and description.
            if (error != null) throw new AssertionError("error " + error.errId + "/" + error.errCode + " " + error.discribe);
            return value;
        }

        public XmErrInfo error() throws InterruptedException {
            if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("no answer in 30 s");
            // The reverse of get: a success answer fails the call.
            if (error == null) throw new AssertionError("expected an error, got " + value);
            return error;
        }
    }
}
