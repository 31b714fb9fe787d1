package org.selveno.modules.llms.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.selveno.modules.llms.service.internal.SiteWalker;

/**
 * One generation of an llms-full.txt running in the background, and what the
 * screen reads while it goes. The list of the pages is only known once this
 * job has been started.
 */
public final class GenerationJob implements LlmsService.Progress {

    /** Where one page of the list stands. */
    public enum PageState {
        /** Not done yet. */
        PENDING,
        /** Rendered and written into llms-full.txt. */
        RENDERED,
        /** Carrying no text to write. */
        EMPTY,
        /** Could not be rendered. */
        FAILED,
        /** Left out once a limit was reached. */
        SKIPPED
    }

    /** One page as it reads in the list and stands in the screen. */
    public record PageProgress(String title, String url, PageState state) {

    }

    /**
     * What the screen shows of one generation. {@code generation} is null while
     * {@code finished} is still false.
     */
    public record Snapshot(boolean started, List<PageProgress> pages, int done, boolean finished,
                           String error, LlmsService.Generation generation) {

    }

    private final String id;
    private final String siteKey;
    private final long createdNanos = System.nanoTime();

    /**
     * Both stay null until started is called. Snapshot then reports started as false and an empty
     * list.
     */
    private final AtomicReference<List<SiteWalker.Page>> pages = new AtomicReference<>();
    private final AtomicReference<AtomicReferenceArray<PageState>> states = new AtomicReference<>();
    private final AtomicReference<LlmsService.Generation> generation = new AtomicReference<>();
    private volatile String error;
    private volatile boolean finished;

    GenerationJob(String id, String siteKey) {
        this.id = id;
        this.siteKey = siteKey;
    }

    public String id() {
        return id;
    }

    String siteKey() {
        return siteKey;
    }

    /** Time since the job was created. */
    long ageNanos() {
        return System.nanoTime() - createdNanos;
    }

    @Override
    public void started(List<SiteWalker.Page> listed) {
        AtomicReferenceArray<PageState> all = new AtomicReferenceArray<>(listed.size());
        for (int index = 0; index < listed.size(); index++) {
            all.set(index, PageState.PENDING);
        }
        // States are set before pages. A snapshot that sees the pages therefore also sees their
        // states.
        states.set(all);
        pages.set(List.copyOf(listed));
    }

    @Override
    public void page(int index, PageState state) {
        AtomicReferenceArray<PageState> all = states.get();
        // Calls before started, or with an index outside the list, are ignored.
        if (all == null || index < 0 || index >= all.length()) return;
        // SKIPPED is final. A later FAILED or RENDERED for the same page is dropped.
        all.updateAndGet(index, current -> current == PageState.SKIPPED ? current : state);
    }

    void finish(LlmsService.Generation result) {
        generation.set(result);
        // The generation is stored before the volatile flag. A reader that sees finished also sees
        // the result.
        finished = true;
    }

    void fail(String message) {
        error = message;
        finished = true;
    }

    public Snapshot snapshot() {
        List<SiteWalker.Page> listed = pages.get();
        AtomicReferenceArray<PageState> all = states.get();
        // Finished is read once, so the finished flag and the generation returned agree.
        boolean over = finished;
        List<PageProgress> out = new ArrayList<>();
        int done = 0;
        if (listed != null && all != null) {
            for (int index = 0; index < listed.size(); index++) {
                PageState state = all.get(index);
                // Failed, empty and skipped pages count as done, as well as rendered ones.
                if (state != PageState.PENDING) done++;
                out.add(new PageProgress(listed.get(index).title(), listed.get(index).url(), state));
            }
        }
        return new Snapshot(listed != null, out, done, over, error, over ? generation.get() : null);
    }

}
