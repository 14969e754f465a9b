/*
 * Lazily applies a one-argument function to each element of a source Kotlin Sequence. Each
 * iterator() call wraps a new source iterator, hasNext defers to it, and next reads one source
 * element and returns the function's result. The function therefore runs once per next call and
 * never for elements that are not read. Removal always throws.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformingSequence implements Sequence {
    public final Sequence source;

    public final Function1 transform;

    public static final Sequence getSource(TransformingSequence transformingSequence) {
        return transformingSequence.source;
    }

    public static final Function1 getTransform(TransformingSequence transformingSequence) {
        return transformingSequence.transform;
    }

    public TransformingSequence(Sequence sequence, Function1 function1) {
        this.source = sequence;
        this.transform = function1;
    }

    @Override
    public Iterator iterator() {
        final class TransformingIterator implements Iterator, KMappedMarker {
            /**
             * Opened once for each TransformingIterator, so every wrapper advances its own source
             * iterator.
             */
            public final Iterator iterator = TransformingSequence.getSource(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                return TransformingSequence.getTransform(TransformingSequence.this).invoke(iterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new TransformingIterator();
    }
}
