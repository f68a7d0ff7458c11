/*
 * Orders INameComparator objects by their comparison name using String.compareTo, which is
 * case-sensitive and compares UTF-16 code units.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import java.util.Comparator;

public class NameComparator implements Comparator<NameComparator.INameComparator>{

    public interface INameComparator{
        @NonNull
        String getName4Comparator();
        void setName4Comparator(@NonNull String name);
    }

    @Override
    public int compare(INameComparator o1, INameComparator o2) {
        return o1.getName4Comparator().compareTo(o2.getName4Comparator());
    }
}
