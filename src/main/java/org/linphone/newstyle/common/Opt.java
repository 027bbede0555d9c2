/*
 * Holds one mutable value and treats both null and the literal string "null" as empty, so getOr
 * returns its fallback and orElse runs its action in either case, while isNull checks only for
 * null.
 */
package org.linphone.newstyle.common;

public class Opt<T> {
  public static final Opt EMPTY = Opt.of(null);
  public static final Opt<Runnable> ACTION = Opt.of(()->{});
  private T mValue;

  public Opt(T t){ mValue = t; }

  public static <T>Opt<T> of(T t){
    return new Opt<>(t);
  }

  public T get(){return mValue;}
  public void set(T t){ mValue = t; }
  public T getOr(T t){
    if(isNullOrEmpty()) return t;
    else return  mValue;
  }

  public void orElse(Runnable runnable){
    if(isNullOrEmpty()) runnable.run();
  }

  public boolean isNullOrEmpty(){ return mValue==null || mValue instanceof String && mValue.equals("null"); }
  public boolean isNull(){ return mValue==null; }
}
