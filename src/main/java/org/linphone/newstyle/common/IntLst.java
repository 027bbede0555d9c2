/*
 * Wraps an ArrayList of Integer with chainable helpers: most mutators return this same list, so
 * of(3,1,2).sort().reverse() leaves [3,2,1]. Factories build a new list and copy values in through
 * the add helpers. distinct() and the Set factory go through a HashSet, so their order follows
 * that set's iteration, not the input.
 */
package org.linphone.newstyle.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 类型列表工具
 *
 */
@SuppressWarnings("unused")
public class IntLst extends ArrayList<Integer> implements Comparable<IntLst>
{
  public static IntLst of() { return new IntLst(); }

  public static IntLst of(int ... ns) { return new IntLst().adds(ns); }
  public static IntLst of(ArrayList<Integer> ns) { return new IntLst().addAll(ns); }
  /**
   * Copies the set's elements in whatever order the set iterates them.
   */
  public static IntLst of(Set<Integer> ns) { return of().addCollections(ns); }

  /* basic */
  public IntLst adds(Integer... i){addAll(i); return this;}
  public IntLst adds(int... i){addAll(i); return this;}
  public IntLst addCollections(Collection<? extends Integer> nums){super.addAll(nums); return this;}

  public IntLst addAll(Integer[] ary) {
    // Each element is unboxed, so a null in the array throws NullPointerException.
    for(Integer lo :  ary){add(lo.intValue());} return this;
  }

  public IntLst addAll(int[] ary) {
    for(int lo : ary) { add(lo); } return this;
  }

  public IntLst addAll(ArrayList<Integer> lst) {
    for(Integer obj : lst) { add(obj); } return this;
  }

  public int[] toIntArray(){ int[] a = new int[size()]; for(int s=0;s < size(); s++){ a[s]=get(s); } return a;}
  /**
   * Overrides ArrayList.toArray with a covariant Integer[] return, filled by index.
   */
  public Integer[] toArray(){ Integer[] a = new Integer[size()]; for(int s=0;s < size(); s++){ a[s]=get(s); } return a;}
  public Set<Integer> toSet(){ return new HashSet<>(this); }

  /* funtional programing */
  public IntLst sort(){ Collections.sort(this); return this; }
  public IntLst reverse(){ Collections.reverse(this); return this; }
  /**
   * Builds a new duplicate-free list and leaves this one unchanged.
   */
  public IntLst distinct(){ return of(toSet()); }

  public IntLst removeAll(int... nums){
    // Boxing the varargs into an IntLst makes the call resolve to the IntLst overload below, which
    // removes every occurrence of each value.
    removeAll(of(nums)); return this;
  }

  public IntLst removeAll(IntLst lst) {
    super.removeAll(lst); return this;
  }

  public IntLst retainAll(IntLst lst) {
    super.retainAll(lst); return this;
  }

  public boolean containNumber(int num){
    for(int num2:this){if(num2==num) return true; }
    return false;
  }

  /* extensional */
  public IntLst println(){ return println("");}
  public IntLst println(String tag){
    StringBuilder sb = new StringBuilder().append("[");
    for(int i: this){
      sb.append(i + ",");
    }

    // Drops the trailing comma, so [1,2] prints as "[1,2]" and an empty list as "[]".
    if(size() > 0) sb.setLength(sb.length()-1);

    Log.d(tag, " " + sb.append("]").toString());

    return this;
  }

  /* functional */
  public IntLst map(IMap iMap){ for(int i=0; i<size(); i++){ set(i, iMap.mapEach(i, get(i))); } return this; }
  public IntLst forEach(Lst.IConsumer<Integer> consumer){for(int i=0; i<size(); i++){ consumer.each(i, get(i)); } return this; }

  @Override
  public int compareTo(IntLst o){if(o.size()==size()) return 0; else if(size() > o.size()) return 1; else return -1;}

  public interface IMap{Integer mapEach(int i, Integer t);}

  /* 内部屬性 */
  public ArrayList<Integer> toList(){ return this; }
}
