/*
 * Orders list rows by their section key so that the rows of a section stay together and the
 * sections appear in a fixed order. The order is "@" first, then keys longer than one character,
 * then other single characters, then the letters A to Z, then "#" last. Keys within the same group
 * compare by String.compareTo. For example, "#", "B", "Team", "A" and "@" sort to "@", "Team",
 * "A", "B", "#".
 */
package com.valbetor.tedatalistwidget;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {

    public int compare(SortModel o1, SortModel o2) {
        int flag = -1;
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            flag = 0;
        } else if (o1.getSortLetters().equals("@")
                || o2.getSortLetters().equals("#")) {
            flag = -1;
        } else if (o1.getSortLetters().equals("#")
                || o2.getSortLetters().equals("@")) {
            flag = 1;
        } else {
            // Here neither key is "@" or "#" and they differ. A one-character key sorts after a
            // longer one, and a non-letter single character sorts before A to Z.
            if (o1.getSortLetters().length() <= 1) {
                if (o1.getSortLetters().length() == 1
                        && o2.getSortLetters().length() > 1) {
                    flag = 1;
                } else if (o1.getSortLetters().length() != 1
                        || o1.getSortLetters().equals("@")
                        || o1.getSortLetters().equals("#")
                        || o1.getSortLetters().matches("[A-Z]")) {
                    if (o2.getSortLetters().length() == 1
                            && !o2.getSortLetters().equals("@")
                            && !o2.getSortLetters().equals("#")
                            && !o2.getSortLetters().matches("[A-Z]")) {
                        flag = 1;
                    } else {
                        flag = o1.getSortLetters().compareTo(o2.getSortLetters());
                    }
                } else if (o2.getSortLetters().length() == 1
                        && !o2.getSortLetters().equals("@")
                        && !o2.getSortLetters().equals("#")
                        && !o2.getSortLetters().matches("[A-Z]")) {
                    flag = o1.getSortLetters().compareTo(o2.getSortLetters());
                } else {
                    flag = -1;
                }
            } else if (o2.getSortLetters().length() > 1) {
                flag = o1.getSortLetters().compareTo(o2.getSortLetters());
            } else {
                flag = -1;
            }
        }
        return flag;
    }

}
