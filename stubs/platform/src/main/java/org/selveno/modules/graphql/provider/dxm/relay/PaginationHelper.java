/* Stand-in of the platform's GraphQL provider module: pages a list by the relay arguments first, after, last, before. */
package org.selveno.modules.graphql.provider.dxm.relay;

import java.util.List;

import graphql.annotations.connection.AbstractPaginatedData;
import graphql.schema.DataFetchingEnvironment;

public final class PaginationHelper {

    private PaginationHelper() {
    }

    public static <T> DXPaginatedData<T> paginate(List<T> items, DataFetchingEnvironment environment) {
        int from = 0;
        int to = items.size();
        String after = environment.getArgument("after");
        String before = environment.getArgument("before");
        if (after != null) {
            from = Math.min(to, Integer.parseInt(after) + 1);
        }
        if (before != null) {
            to = Math.max(from, Math.min(to, Integer.parseInt(before)));
        }
        Integer first = environment.getArgument("first");
        Integer last = environment.getArgument("last");
        if (first != null) {
            to = Math.min(to, from + first);
        }
        if (last != null) {
            from = Math.max(from, to - last);
        }
        int start = from;
        List<T> page = items.subList(from, to);
        return new Page<>(start > 0, to < items.size(), page, start);
    }

    private static final class Page<T> extends AbstractPaginatedData<T> implements DXPaginatedData<T> {
        private final List<T> page;
        private final int start;

        Page(boolean hasPreviousPage, boolean hasNextPage, List<T> page, int start) {
            super(hasPreviousPage, hasNextPage, page);
            this.page = page;
            this.start = start;
        }

        /** The item's position in the whole list. */
        @Override
        public String getCursor(T item) {
            return String.valueOf(start + page.indexOf(item));
        }
    }
}
