/*
 * Runs the scanner on one low-priority daemon thread, both on a fixed 60-second schedule and on
 * demand with a caller-supplied token. Each report is passed as an HMAC-signed string to the
 * supplied sender. Periodic runs report only when a threat is found, while on-demand runs always
 * report, even when the result is CLEAN. Both paths write lastScanTime, which gates on-demand
 * requests, and both sign with lastToken. start must be called before periodic scans happen, and
 * shutdown attempts to interrupt any running work.
 */
package moe.telvetix.alicemagic.common.security.injection;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import moe.telvetix.alicemagic.common.security.SecurityCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InjectionScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger("AliceMagic-InjectionScan");
    private static final long INTERVAL_MS = 60_000L;
    private static final long INITIAL_DELAY_MS = 10_000L;
    private static final long JITTER_MAX_MS = 5_000L;
    private static final long COOLDOWN_MS = 5_000L;

    private final InjectionScanner scanner;
    private final Consumer<String> reportSender;
    private final ScheduledExecutorService executor;
    /**
     * Written by whichever scan runs and read by triggerOnDemand on the caller's thread, so it is
     * volatile.
     */
    private volatile long lastScanTime = 0;
    /**
     * Set by the latest on-demand request and kept afterwards. Once any token has arrived,
     * periodic reports also sign with it.
     */
    private volatile String lastToken = null;

    public InjectionScheduler(InjectionScanner scanner, Consumer<String> reportSender) {
        this.scanner = scanner;
        this.reportSender = reportSender;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AliceMagic-InjectionScan");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    public void start() {
        // The first run lands between 10 and just under 15 seconds after start. For example, a
        // jitter of 3200 gives 13200 ms, and later runs follow every 60 seconds.
        long jitter = ThreadLocalRandom.current().nextLong(JITTER_MAX_MS);
        executor.scheduleAtFixedRate(this::periodicScan,
                INITIAL_DELAY_MS + jitter, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void triggerOnDemand(String token) {
        long now = System.currentTimeMillis();
        // lastScanTime is set when a scan starts, not when it is requested. Several triggers
        // inside one cooldown can therefore each queue a scan before any of them runs.
        if (now - lastScanTime < COOLDOWN_MS) return;
        // A later request can overwrite this before a queued scan reads it, so the report signs
        // with the newest token.
        this.lastToken = token;
        executor.submit(this::onDemandScan);
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private void periodicScan() {
        try {
            lastScanTime = System.currentTimeMillis();
            List<InjectionScanResult> results = scanner.runAll();
            // A periodic scan with no threat sends nothing at all.
            if (scanner.hasThreats(results)) {
                sendReport(results, "periodic");
            }
        } catch (Exception e) {
            LOGGER.debug("Periodic injection scan error", e);
        }
    }

    private void onDemandScan() {
        try {
            lastScanTime = System.currentTimeMillis();
            List<InjectionScanResult> results = scanner.runAll();
            sendReport(results, "ondemand");
        } catch (Exception e) {
            LOGGER.debug("On-demand injection scan error", e);
        }
    }

    private void sendReport(List<InjectionScanResult> results, String trigger) {
        try {
            String findings = scanner.encodeFindings(results);
            long epoch = System.currentTimeMillis();
            // Falls back to the literal "periodic" only while no on-demand token has ever been
            // set.
            String token = this.lastToken != null ? this.lastToken : "periodic";
            String jarHash = SecurityCore.hash() != null ? SecurityCore.hash() : "UNKNOWN";
            // The signed string includes the jar hash and token, but the payload below omits them.
            // Whoever checks the HMAC must therefore know both values separately.
            String rawData = "INJECT_REPORT::" + findings + "::" + epoch
                    + "::" + jarHash
                    + "::" + SecurityCore.HW_CORES + "::" + token;
            String hmac = SecurityCore.hmac(SecurityCore.key(), rawData);
            String payload = "INJECT_REPORT:" + findings + ":" + epoch + ":" + hmac + ":" + SecurityCore.HW_CORES;
            // Any exception, including one thrown by the sender, is only logged at debug level.
            reportSender.accept(payload);
        } catch (Exception e) {
            LOGGER.debug("Failed to send injection report", e);
        }
    }
}
