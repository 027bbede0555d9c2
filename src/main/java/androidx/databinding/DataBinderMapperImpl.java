// The data-binding plugin would generate this mapper; no processor runs here, so it is written by hand.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    addMapper(new org.linphone.DataBinderMapperImpl());
  }
}
