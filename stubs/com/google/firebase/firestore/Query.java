// Stand-in for Firebase Firestore: a query over one collection of standin.Store, run on the main looper.
// Filters, orderBy, limit/limitToLast and startAfter may come in any order; ties are broken by document id
// (in the direction of the last orderBy) and documents without an orderBy field drop out, as in Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import standin.Store;
import standin.MainLooper;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private enum Op { EQ, LT, LE, GT, GE }

    private static final class Filter {
        final String field; final Op op; final Object value;
        Filter(String field, Op op, Object value) { this.field = field; this.op = op; this.value = value; }
    }

    private static final class Order {
        final String field; final Direction direction;
        Order(String field, Direction direction) { this.field = field; this.direction = direction; }
    }

    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    private final boolean limitToLast;
    private final DocumentSnapshot startAfter;

    Query(String path) {
        this(path, new ArrayList<>(), new ArrayList<>(), -1, false, null);
    }

    private Query(String path, List<Filter> filters, List<Order> orders, long limit, boolean limitToLast, DocumentSnapshot startAfter) {
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.limitToLast = limitToLast;
        this.startAfter = startAfter;
    }

    /**
     * Accepts a null value with any operator in this stub, unlike Firestore, which throws when
     * null is used with a range filter.
     */
    private Query where(String field, Op op, Object value) {
        List<Filter> f = new ArrayList<>(filters);
        f.add(new Filter(field, op, value));
        return new Query(path, f, orders, limit, limitToLast, startAfter);
    }

    public Query whereEqualTo(String field, Object value) { return where(field, Op.EQ, value); }

    public Query whereLessThan(String field, Object value) { return where(field, Op.LT, value); }

    public Query whereLessThanOrEqualTo(String field, Object value) { return where(field, Op.LE, value); }

    public Query whereGreaterThan(String field, Object value) { return where(field, Op.GT, value); }

    public Query whereGreaterThanOrEqualTo(String field, Object value) { return where(field, Op.GE, value); }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(field, direction));
        return new Query(path, filters, o, limit, limitToLast, startAfter);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        return new Query(path, filters, orders, limit, false, startAfter);
    }

    /**
     * Needs no orderBy in this stub, unlike Firestore, which rejects a limitToLast query that has
     * no orderBy clause when it is run.
     */
    public Query limitToLast(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limitToLast (" + limit + ") is invalid. Limit must be positive.");
        return new Query(path, filters, orders, limit, true, startAfter);
    }

    /** Continues after the snapshot's position in this query's order; it must exist and hold every orderBy field. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null || !snapshot.exists())
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for startAfter().");
        for (Order o : orders) {
            if (!snapshot.data.containsKey(o.field))
                throw new IllegalArgumentException("Invalid query. You are trying to start or end a query using a document for which the field '"
                        + o.field + "' (used as the orderBy) does not exist.");
        }
        return new Query(path, filters, orders, limit, limitToLast, snapshot);
    }

    public Task<QuerySnapshot> get() {
        return MainLooper.later(() -> {
            Store.online();
            List<QueryDocumentSnapshot> documents = run();
            List<DocumentChange> changes = new ArrayList<>();
            for (int i = 0; i < documents.size(); i++) changes.add(new DocumentChange(DocumentChange.Type.ADDED));
            return new QuerySnapshot(documents, changes);
        });
    }

    /** Fires on the main looper with the current result, then again whenever the result or one of its documents changes. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(listener);
        Store.addListener(r);
        r.schedule();
        return r;
    }

    private final class Registration implements ListenerRegistration, Consumer<String> {
        private final EventListener<QuerySnapshot> listener;
        private final AtomicBoolean scheduled = new AtomicBoolean();
        private volatile boolean removed;
        private List<QueryDocumentSnapshot> last;

        Registration(EventListener<QuerySnapshot> listener) { this.listener = listener; }

        @Override
        public void accept(String changedPath) {
            if (changedPath.startsWith(path + "/")) schedule();
        }

        void schedule() {
            if (!removed && scheduled.compareAndSet(false, true)) MainLooper.post(this::refresh);
        }

        private void refresh() {
            scheduled.set(false);
            if (removed) return;
            List<QueryDocumentSnapshot> now = run();
            // Each change carries only its type here, unlike Firestore, whose changes also give
            // the document and its old and new index.
            List<DocumentChange> changes = new ArrayList<>();
            Map<String, QueryDocumentSnapshot> before = new HashMap<>();
            if (last != null) for (QueryDocumentSnapshot d : last) before.put(d.id, d);
            Map<String, QueryDocumentSnapshot> after = new HashMap<>();
            for (QueryDocumentSnapshot d : now) after.put(d.id, d);
            for (QueryDocumentSnapshot d : before.values())
                if (!after.containsKey(d.id)) changes.add(new DocumentChange(DocumentChange.Type.REMOVED));
            for (QueryDocumentSnapshot d : now) {
                QueryDocumentSnapshot old = before.get(d.id);
                if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED));
                else if (!old.data.equals(d.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED));
            }
            if (last != null && changes.isEmpty()) return;
            last = now;
            listener.onEvent(new QuerySnapshot(now, changes), null);
        }

        @Override
        public void remove() {
            removed = true;
            Store.removeListener(this);
        }
    }

    /** The matching documents of the store, in order, after the cursor, limited. */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : Store.collection(path).entrySet()) {
            if (matches(e.getValue())) out.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
        }
        Comparator<DocumentSnapshot> order = order();
        out.sort(order);
        if (startAfter != null) {
            List<QueryDocumentSnapshot> rest = new ArrayList<>();
            for (QueryDocumentSnapshot d : out) if (order.compare(d, startAfter) > 0) rest.add(d);
            out = rest;
        }
        if (limit >= 0 && out.size() > limit) {
            out = limitToLast ? new ArrayList<>(out.subList(out.size() - (int) limit, out.size()))
                    : new ArrayList<>(out.subList(0, (int) limit));
        }
        return out;
    }

    private boolean matches(Map<String, Object> data) {
        for (Order o : orders) if (!data.containsKey(o.field)) return false;
        for (Filter f : filters) {
            if (!data.containsKey(f.field)) return false;
            Object v = data.get(f.field);
            if (rank(v) != rank(f.value)) return false;
            int c = compare(v, f.value);
            boolean ok;
            switch (f.op) {
                case EQ: ok = c == 0; break;
                case LT: ok = c < 0; break;
                case LE: ok = c <= 0; break;
                case GT: ok = c > 0; break;
                default: ok = c >= 0; break;
            }
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Without an orderBy, results sort by id only in this stub, unlike Firestore, which first
     * orders implicitly by a range-filtered field.
     */
    private Comparator<DocumentSnapshot> order() {
        return (a, b) -> {
            for (Order o : orders) {
                int c = compare(a.data.get(o.field), b.data.get(o.field));
                if (c != 0) return o.direction == Direction.DESCENDING ? -c : c;
            }
            int c = a.id.compareTo(b.id);
            boolean descending = !orders.isEmpty() && orders.get(orders.size() - 1).direction == Direction.DESCENDING;
            return descending ? -c : c;
        };
    }

    /** Firestore's type order: null, booleans, numbers, times, strings, lists, maps. */
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date || v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        if (v instanceof Map) return 6;
        return 7;
    }

    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 0: return 0;
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: return compareNumbers((Number) a, (Number) b);
            case 3: return time(a).compareTo(time(b));
            case 4: return ((String) a).compareTo((String) b);
            case 5: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            // Maps compare by their toString() text in this stub, unlike Firestore, which compares
            // them entry by entry in key order.
            default: return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
        }
    }

    private static int compareNumbers(Number a, Number b) {
        boolean wholeA = !(a instanceof Double || a instanceof Float), wholeB = !(b instanceof Double || b instanceof Float);
        if (wholeA && wholeB) return Long.compare(a.longValue(), b.longValue());
        // NaN sorts above every number here, as Double.compare does, unlike Firestore, which sorts
        // NaN before all other numbers.
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static Timestamp time(Object v) {
        return v instanceof Timestamp ? (Timestamp) v : new Timestamp((Date) v);
    }
}
