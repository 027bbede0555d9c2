package org.linphone.newstyle.common;

public class Opt<T> {
  public static final Opt EMPTY = Opt.of(null);
  public static final Opt<Runnable> ACTION = Opt.of(()->{});
  private T m_t;

  public Opt(T t){ m_t = t; }

  public static <T>Opt<T> of(T t){
    return new Opt<>(t);
  }

  public T get(){return m_t;}
  public void set(T t){ m_t = t; }
  /**
   * The fallback is returned for null and also for the string "null".
   */
  public T getOr(T t){
    if(isNullOrEmpty()) return t;
    else return  m_t;
  }

  public void orElse(Runnable runnable){
    if(isNullOrEmpty()) runnable.run();
  }

  /**
   * The literal string "null" counts as empty, as null does.
   */
  public boolean isNullOrEmpty(){ return m_t==null || m_t instanceof String && m_t.equals("null"); }
  public boolean isNull(){ return m_t==null; }
}
