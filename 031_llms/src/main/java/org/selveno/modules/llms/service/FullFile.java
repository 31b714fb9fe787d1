/*
 * Builds the llms-full.txt text by adding one block per rendered page to a header the caller
 * supplies, in page order. It tracks the UTF-8 byte count against a size cap and the time left
 * against a deadline. For each page, assemble waits on that page's Future for the smaller of the
 * per-page wait and the remaining time. write then appends the block, or calls full when the block
 * would go over the cap. Once either limit is reached the instance is closed, the remaining pages
 * are reported to the Progress as FAILED or SKIPPED, and the counters become the Generation.
 */
package org.selveno.modules.llms.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.selveno.modules.llms.service.internal.SiteWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles the body of a llms-full.txt from the rendered pages and stops at
 * whichever limit comes first, by size or by time.
 */
final class FullFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(FullFile.class);

    /**
     * The header builder itself, appended to in place, so the caller's StringBuilder ends up
     * holding the whole text.
     */
    private final StringBuilder text;
    private final int maxBytes;
    private final List<String> failed = new ArrayList<>();

    /**
     * UTF-8 size of text so far, header included; kept next to text so each page only costs the
     * size of its own block.
     */
    private int bytes;
    private int written;
    private boolean truncated;
    /**
     * Why the file was cut: "pages" when the caller passed truncated, or "time" or "size" once a
     * limit is reached here, which replaces "pages".
     */
    private String cutBy;
    private int skipped;
    /**
     * Set by outOfTime or full; it ends the loop in assemble so no later page is waited on.
     */
    private boolean closed;

    private FullFile(StringBuilder header, int maxBytes, boolean truncated) {
        this.text = header;
        this.maxBytes = maxBytes;
        // The header counts toward maxBytes, so a page fits only while the header plus every
        // written block stays within it.
        this.bytes = header.toString().getBytes(StandardCharsets.UTF_8).length;
        this.truncated = truncated;
        this.cutBy = truncated ? "pages" : null;
    }

    /** What one generation is allowed to take. */
    record Bounds(long deadlineNanos, long pageWaitSeconds, int maxBytes) {

    }

    static LlmsService.Generation assemble(StringBuilder header, List<SiteWalker.Page> pages, List<Future<String>> markdown,
                                           Bounds bounds, boolean truncated, LlmsService.Progress progress) {
        FullFile file = new FullFile(header, bounds.maxBytes(), truncated);
        for (int index = 0; index < pages.size() && !file.closed; index++) {
            // Whole seconds, rounded down: with 0.8 seconds left this gives 0, and the remaining
            // pages are failed without waiting.
            long left = TimeUnit.NANOSECONDS.toSeconds(bounds.deadlineNanos() - System.nanoTime());
            if (left <= 0) {
                file.outOfTime(pages, index, progress);
                continue;
            }
            // A render that failed or timed out comes back as null, and body has already added its
            // URL to failed.
            file.write(pages, index, body(markdown.get(index), pages.get(index), Math.min(bounds.pageWaitSeconds(), left), file.failed), progress);
        }
        return new LlmsService.Generation(file.text.toString(), file.written, file.failed, file.truncated, file.cutBy, file.skipped);
    }

    private void outOfTime(List<SiteWalker.Page> pages, int from, LlmsService.Progress progress) {
        truncated = true;
        cutBy = "time";
        closed = true;
        for (int rest = from; rest < pages.size(); rest++) {
            failed.add(pages.get(rest).url());
            progress.page(rest, GenerationJob.PageState.FAILED);
        }
    }

    private void write(List<SiteWalker.Page> pages, int index, String body, LlmsService.Progress progress) {
        if (body == null) {
            progress.page(index, GenerationJob.PageState.FAILED);
        }
        // A blank body writes nothing and reports nothing to the Progress.
        if (body == null || body.isBlank()) return;
        SiteWalker.Page page = pages.get(index);
        String block = "\n---\n\n# " + page.title() + "\n\nSource: " + page.url() + "\n\n" + body + "\n";
        int size = block.getBytes(StandardCharsets.UTF_8).length;
        // The page that would overflow is not written, and it and every later page are skipped,
        // even if a smaller later page would fit. Example: with 10 pages and an overflow at index
        // 7, skipped is 3.
        if (bytes + size > maxBytes) {
            full(pages, index, progress);
            return;
        }
        text.append(block);
        bytes += size;
        written++;
    }

    private void full(List<SiteWalker.Page> pages, int from, LlmsService.Progress progress) {
        truncated = true;
        cutBy = "size";
        closed = true;
        skipped = pages.size() - from;
        for (int rest = from; rest < pages.size(); rest++) {
            progress.page(rest, GenerationJob.PageState.SKIPPED);
        }
    }

    private static String body(Future<String> future, SiteWalker.Page page, long waitSeconds, List<String> failed) {
        try {
            return future.get(waitSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interrupt; the page counts
            // as failed.
            Thread.currentThread().interrupt();
            failed.add(page.url());
        } catch (ExecutionException | TimeoutException e) {
            LOGGER.debug("Could not render {} for llms-full.txt", page.renderPath(), e);
            failed.add(page.url());
        }
        return null;
    }

}
