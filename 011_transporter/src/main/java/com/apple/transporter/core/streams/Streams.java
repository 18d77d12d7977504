package com.apple.transporter.core.streams;

import com.apple.transporter.params.api.ParamCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utility methods for working with Streams.
 *
 *
 */
public interface Streams {

    /**
     * Combines the cartesian product of two Collections into a Stream.
     * <code>Stream.of(x,y,z).map(s -> comb(Stream.of(a,b), Stream.of(c,d), (m, n) -> "" + s + m + n)</code>
     * would yield a stream containing the values "xac", "xad", "xbc", "xbd", "yac", "yad", ..., "zbd"
     *
     * @param x                The first Collection to combine.
     * @param y                The second Collection to combine.
     * @param combiner         A bi-function to merge one element from each Collection.
     * @param <X>              The type of the first Collection's elements.
     * @param <Y>              The type of the second Collection's elements.
     * @param <Z>              The type resulting from combining one element from each Stream.
     * @return                 A Stream combining the cartesian product of the collections' elements.
     */
    static <X,Y,Z> Stream<Z> combinations
    (
        final Collection<? extends X> x,
        final Collection<? extends Y> y,
        final BiFunction<? super X,? super Y,? extends Z> combiner
    ) {
        // Delegates to the stream form, so x and y are dereferenced here before any null check; a
        // null collection fails with the platform's exception rather than the named one.
        return combinations(x.stream(), y.stream(), combiner);
    }

    /**
     * Combines the cartesian product of two Streams into a single Stream.
     * <code>Stream.of(x,y,z).map(s -> comb(Stream.of(a,b), Stream.of(c,d), (m, n) -> "" + s + m + n)</code>
     * would yield a stream containing the values "xac", "xad", "xbc", "xbd", "yac", "yad", ..., "zbd"
     *
     * @param x                The first Stream to combine.
     * @param y                The second Stream to combine.
     * @param combiner         A bi-function to merge one element from each of the input Streams.
     * @param <X>              The type of the first stream's elements.
     * @param <Y>              The type of the second stream's elements.
     * @param <Z>              The type resulting from combining one element from each Stream.
     * @return                 A Stream combining the cartesian product of the collections' elements.
     *
     */
    static <X,Y,Z> Stream<Z> combinations
    (
        final Stream<? extends X> x,
        final Stream<? extends Y> y,
        final BiFunction<? super X,? super Y,? extends Z> combiner
    ) {

        final Spliterator<? extends X> xSpliterator = ParamCheck.requireNonNull(x, "x").spliterator();
        final Spliterator<? extends Y> ySpliterator = ParamCheck.requireNonNull(y, "y").spliterator();
        ParamCheck.requireNonNull(combiner, "combiner");

        // DISTINCT and SORTED are cleared because combined elements need not keep either property
        // of their inputs; the other flags survive only if both sources report them.
        final int characteristics = xSpliterator.characteristics() & ySpliterator.characteristics() & ~(Spliterator.DISTINCT|Spliterator.SORTED);
        // Size is the product of the two exact sizes, e.g. 3 x-elements and 2 y-elements give 6;
        // it is reported as -1 (unknown) unless both sources are SIZED.
        final long combinationsSize = ((characteristics & Spliterator.SIZED) != 0)?
            xSpliterator.getExactSizeIfKnown() * ySpliterator.getExactSizeIfKnown() : -1;

        // All of y is drained into a list up front so it can be replayed once for every x; an
        // infinite y never finishes here.
        List<Y> listOfY = new ArrayList<>();
        ySpliterator.forEachRemaining(listOfY::add);

        // x is consumed lazily, one element per pass over the y list.
        Iterator<? extends X> xIterator  = Spliterators.iterator(xSpliterator);
        Iterator<Z> zIterator = new Iterator<Z>() {

            // True when the next call to next() must advance to a new x before pairing it with y.
            boolean takeX = true;
            Iterator<? extends Y> yIterator = listOfY.iterator();

            X currentX;

            @Override
            public boolean hasNext() {
                // When the current pass over y is exhausted, start a new pass only if another x
                // remains.
                if (!yIterator.hasNext()) {
                    if (!xIterator.hasNext()) {
                        return false;
                    }
                    takeX = true;
                    yIterator = listOfY.iterator();
                }
                if (takeX) {
                    // A fresh x is needed, so both an x and at least one y must exist; an empty y
                    // therefore yields an empty result even when x has elements.
                    return xIterator.hasNext() && yIterator.hasNext();
                } else {
                    return yIterator.hasNext();
                }
            }

            @Override
            public Z next() {
                // Each x is read once and reused for every y in the current pass.
                if (takeX) {
                    currentX = xIterator.next();
                    takeX = false;
                }
                return combiner.apply(currentX, yIterator.next());
            }
        };

        Spliterator<Z> split = (combinationsSize < 0)? Spliterators.spliteratorUnknownSize(zIterator,characteristics) : Spliterators.spliterator(zIterator,combinationsSize,characteristics);
        // Parallelism follows x alone; the parallel flag of y is not consulted.
        return (x.isParallel())? StreamSupport.stream(split,true) : StreamSupport.stream(split,false);
    }
    
    
    
    
    /**
     * Merges the elements in two collections into a single stream.
     *
     * @param x                 A Collection, typically a List, Deque, or Set.
     * @param y                 Another Collection.
     * @param zipFunc           A bi-function which combines each pair of elements.
     * @param <X>               The type of the first collection's elements.
     * @param <Y>               The type of the second collection's elements.
     * @param <Z>               The type yielded by combining one X and one Y value.
     * @return                  A Stream of Z values.
     *
     */
    static <X,Y,Z> Stream<Z> zip
    (
        final Collection<? extends X> x,
        final Collection<? extends Y> y,
        final BiFunction<? super X,? super Y,? extends Z> zipFunc
    ) {
        // As with combinations, the collections are streamed before null checks run.
        return zip(x.stream(),y.stream(),zipFunc);
    }
    
    
    /**
     * Merges the elements in two streams into a single stream.
     *
     * @param x                 The first stream.
     * @param y                 The second stream.
     * @param zipFunc           A bi-function which combines each pair of elements.
     * @param <X>               The type of the first collection's elements.
     * @param <Y>               The type of the second collection's elements.
     * @param <Z>               The type yielded by combining one X and one Y value.
     * @return                  A Stream of Z values.
     *
     */
    static <X,Y,Z> Stream<Z> zip
    (
        final Stream<? extends X> x,
        final Stream<? extends Y> y,
        final BiFunction<? super X,? super Y,? extends Z> zipFunc
    ) {
        final Spliterator<? extends X> xSpliterator = ParamCheck.requireNonNull(x, "x").spliterator();
        final Spliterator<? extends Y> ySpliterator = ParamCheck.requireNonNull(y, "y").spliterator();
        ParamCheck.requireNonNull(zipFunc, "zipFunc");

        // As with combinations, ordering and uniqueness flags are dropped and only flags shared by
        // both sources are kept.
        final int characteristics = xSpliterator.characteristics() & ySpliterator.characteristics() & ~(Spliterator.DISTINCT|Spliterator.SORTED);
        // A zip ends at the shorter input, so with sizes 5 and 3 the reported size is 3.
        final long zipSize = ((characteristics & Spliterator.SIZED) != 0) ?
            Math.min(xSpliterator.getExactSizeIfKnown(), ySpliterator.getExactSizeIfKnown()) : -1;

        Iterator<? extends X> xIterator  = Spliterators.iterator(xSpliterator);
        Iterator<? extends Y> yIterator  = Spliterators.iterator(ySpliterator);
        Iterator<Z> zIterator = new Iterator<Z>() {
            @Override
            public boolean hasNext() {
                // Stops as soon as either side runs out; leftover elements of the longer stream
                // are never read.
                return xIterator.hasNext() && yIterator.hasNext();
            }

            @Override
            public Z next() {
                return zipFunc.apply(xIterator.next(), yIterator.next());
            }
        };

        Spliterator<Z> split = (zipSize < 0)? Spliterators.spliteratorUnknownSize(zIterator,characteristics) : Spliterators.spliterator(zIterator,zipSize,characteristics);
        // The result is parallel if either input was parallel.
        return (!x.isParallel() && !y.isParallel())? StreamSupport.stream(split,false): StreamSupport.stream(split,true);
    }

}
