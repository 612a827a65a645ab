/*
 * Shuffles lists in place with a Fisher–Yates style loop. Contents move through each element's
 * swap method rather than through the list's own reordering methods, and the filtered variants
 * leave elements that match a whitelist where they are.
 */
package com.lorvatix.mobile.utils;

import java.util.List;
import java.util.Random;
import java.util.Set;

public class CollectionUtils {

    interface Predicate<T> {
        boolean check(T t);
    }

    /**
     * Decides whether a list element matches one whitelist entry; matching any entry pins that
     * element in place.
     */
    public interface Equalor<T, S> {
        boolean isEqual(T t, S s);
    }

    public static <T extends Swapable, S> void shuffleWithWhiteList(List<T> list, final Set<S> whiteList, final Equalor<T, S> e) {
        shuffleWithFilter(list, new Predicate<T>() {
            @Override
            public boolean check(T t) {
                for (S s : whiteList) {
                    if (e.isEqual(t, s)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 打乱前numberIndex个元素，再打乱其余元素，白名单中的元素保持原位
     */
    public static <T extends Swapable, S> void shuffleWithNumberAndLetter(List<T> list, final Set<S> whiteList, final Equalor<T, S> e, int numberIndex) {
        Random rnd = new Random();
        // The first pass shuffles indices 0 to numberIndex-1 with the same loop as
        // shuffleWithIndex; a numberIndex larger than the list size throws from get.
        for (int i = numberIndex; i > 1; i--) {
            int r = rnd.nextInt(i);
            list.get(i - 1).swap(list.get(r));
        }
        shuffleWithFilter(list, numberIndex, new Predicate<T>() {
            @Override
            public boolean check(T t) {
                for (S s : whiteList) {
                    if (e.isEqual(t, s)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * endIndex is exclusive: 10 shuffles indices 0 to 9, while 0 or 1 leaves the list untouched,
     * and a value above the size throws from get.
     */
    public static <T extends Swapable> void shuffleWithIndex(List<T> list, int endIndex) {
        Random rnd = new Random();
        for (int i = endIndex; i > 1; i--) {
            int r = rnd.nextInt(i);
            list.get(i - 1).swap(list.get(r));
        }
    }

    public static <T extends Swapable> void shuffleWithFilter(List<T> list, Predicate<T> filter) {
        Random rnd = new Random();
        int size = list.size();
        for (int i = size; i > 1; i--) {
            int r = rnd.nextInt(i);
            // A step is skipped when either end is pinned. Example: size 3 with index 1 pinned: at
            // i=3, r=1 is skipped and r=0 swaps indices 2 and 0; at i=2, index 1 is always
            // involved, so that step never swaps.
            if (filter.check(list.get(r)) || filter.check(list.get(i - 1))) continue;
            list.get(i - 1).swap(list.get(r));
        }
    }

    public static <T extends Swapable> void shuffleWithFilter(List<T> list, int startIndex, Predicate<T> filter) {
        Random rnd = new Random();
        // Works on the tail starting at startIndex by offsetting both indices; when startIndex is
        // size-1 or more, nothing moves.
        int size = list.size() - startIndex;
        for (int i = size; i > 1; i--) {
            int r = rnd.nextInt(i);
            if (filter.check(list.get(r + startIndex)) || filter.check(list.get(i - 1 + startIndex))) continue;
            list.get(i - 1 + startIndex).swap(list.get(r + startIndex));
        }
    }
}
