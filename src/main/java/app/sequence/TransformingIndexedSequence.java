/*
 * Lazily maps a Kotlin Sequence by passing each element, together with its zero-based position, to
 * a two-argument function. Each iterator() call builds a new IndexingIterator with its own counter
 * starting at 0 and its own source iterator. The transform runs only when next() is called, once
 * per element read, and hasNext defers straight to the source. Removal always throws.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformingIndexedSequence implements Sequence {
    public final Sequence source;

    public final Function2 transform;

    /**
     * Static accessors that the local iterator class calls to reach the enclosing sequence's
     * fields.
     */
    public static final Sequence getSource(TransformingIndexedSequence transformingIndexedSequence) {
        return transformingIndexedSequence.source;
    }

    public static final Function2 getTransform(TransformingIndexedSequence transformingIndexedSequence) {
        return transformingIndexedSequence.transform;
    }

    public TransformingIndexedSequence(Sequence sequence, Function2 function2) {
        this.source = sequence;
        this.transform = function2;
    }

    @Override
    public Iterator iterator() {
        // Passes each element together with its running index to the transform.
        final class IndexingIterator implements Iterator, KMappedMarker {
            public int index;
            /**
             * The source iterator is opened when each IndexingIterator is constructed, so two
             * iterators from one sequence keep separate positions.
             */
            public final Iterator iterator = TransformingIndexedSequence.getSource(TransformingIndexedSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                Function2 function2 = TransformingIndexedSequence.getTransform(TransformingIndexedSequence.this);
                // The old value is the index handed out, so the first element gets 0, the second
                // 1.
                int index = this.index;
                this.index = index + 1;
                // The counter is advanced before this check. After Integer.MAX_VALUE elements the
                // old value has wrapped negative and is reported through
                // CollectionsKt.throwIndexOverflow instead of being passed on.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                // The index is boxed to an Integer and passed first, then the element taken from
                // the source.
                return function2.invoke(index, iterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new IndexingIterator();
    }
}
