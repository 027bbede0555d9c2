package org.linphone.newstyle.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A list with IntLst's fluent style, for any element type.
 */
@SuppressWarnings("unused")
public class Lst<T> extends ArrayList<T>
{
  /**
   * Every factory returns a fresh list; nothing passed in is kept or wrapped.
   */
  public static <T> Lst<T> of() { return new Lst<>(); }
  public static <T> Lst<T> empty() { return new Lst<>(); }

  @SafeVarargs
  public static <T> Lst<T> of(T... ts) { return new Lst<T>().addAll(ts); }
  // Not varargs, so a list argument is copied rather than wrapped as one element.
  public static <T> Lst<T> of(Collection<? extends T> ts) { return new Lst<T>().addCollections(ts); }

  /* basic */
  public Lst<T> addCollections(Collection<? extends T> ts){super.addAll(ts); return this;}

  // A plain array, not varargs: Kotlin hands an Array over without spreading it.
  public Lst<T> addAll(T[] ary) {
    for(T t : ary) { add(t); } return this;
  }

  /* functional */
  public Lst<T> reverse(){ Collections.reverse(this); return this; }
  public Lst<T> filter(IFilter<T> p){ Lst<T> l = new Lst<>(); for(T t : this){ if(p.test(t)) l.add(t); } return l; }
  public Lst<T> map(IMap<T> iMap){ for(int i=0; i<size(); i++){ set(i, iMap.mapEach(i, get(i))); } return this; }
  public Lst<T> forEach(IConsumer<T> consumer){for(int i=0; i<size(); i++){ consumer.each(i, get(i)); } return this; }

  /**
   * The elements from the n-th last (0 being the last) to the end: tails(4) gives the last five.
   */
  public Lst<T> tails(int n){ return of(subList(Math.max(0, size() - 1 - n), size())); }

  /**
   * Walks from the last element backwards while the filter holds, and stops at the first it
   * rejects.
   */
  public Lst<T> reverseSome(IFilter<T> p){ for(int i=size()-1; i>=0 && p.test(get(i)); i--); return this; }

  public Lst<T> picks(List<Integer> indexes){ Lst<T> l = new Lst<>(); for(int i : indexes){ l.add(get(i)); } return l; }

  public interface IConsumer<T>{void each(int i, T t);}
  public interface IFilter<T>{boolean test(T t);}
  public interface IMap<T>{T mapEach(int i, T t);}
}
