/*
 * Lets response bodies convert to Optional<T> by handing each body to the converter found for T
 * and wrapping that converter's result.
 */
package unnamed;

import java.io.EOFException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nullable;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * A converter which uses {@link Optional} to wrap nullable values.
 */
@IgnoreJRERequirement
public final class OptionalConverterFactory extends Converter.Factory {
  public static final Converter.Factory INSTANCE = new OptionalConverterFactory();

  @Nullable
  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type,
      Annotation[] annotations, ConverterRegistry retrofit) {
    // Any type other than Optional gets null, which means this factory offers no converter for it.
    if (getRawType(type) != Optional.class) {
      return null;
    }

    // For Optional<String>, the first type argument, String, is used to find the inner converter;
    // the type must be parameterized for this cast to succeed.
    Type innerType = getParameterUpperBound(0, (ParameterizedType) type);
    Converter<ResponseBody, Object> delegate = retrofit.responseBodyConverter(innerType, annotations);
    return new OptionalResponseBodyConverter<>(delegate);
  }

  @IgnoreJRERequirement
  public static final class OptionalResponseBodyConverter<T> implements Converter<ResponseBody, Optional<T>> {
    public final Converter<ResponseBody, T> delegate;

    public OptionalResponseBodyConverter(Converter<ResponseBody, T> delegate) {
      this.delegate = delegate;
    }

    @Override public Optional<T> convert(ResponseBody value) throws EOFException {
      // A null from the delegate becomes Optional.empty() rather than null.
      return Optional.ofNullable(delegate.convert(value));
    }
  }
}
