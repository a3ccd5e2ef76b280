/*
 * Decides which classes and fields Gson leaves out, and doubles as a type adapter factory that
 * swaps in a skipping adapter for excluded types. The builder-style methods change settings only
 * on a clone, so the shared instance keeps its defaults. create runs the class check once per
 * direction and returns null when neither direction excludes the type. Otherwise its adapter skips
 * input or writes null for the excluded direction and delegates for the other. The field check
 * adds modifier, synthetic, Expose and strategy tests before repeating the class tests on the
 * field's type.
 */
package com.google.b.b;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.Since;
import com.google.gson.annotations.Until;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

public final class d_2 implements TypeAdapterFactory, Cloneable {
  public static final d_2 a = new d_2();
  /** Version threshold for the since/until annotations; -1.0 turns the check off. */
  private double b = -1.0;
  /** Modifier bits that exclude a field. */
  private int c = 136;
  /** Whether non-static member classes are kept. */
  private boolean d = true;
  /** Whether only fields carrying the Expose annotation are kept. */
  private boolean e;
  /** Extra exclusion strategies used when serializing. */
  private List<ExclusionStrategy> f = Collections.emptyList();
  /** Extra exclusion strategies used when deserializing. */
  private List<ExclusionStrategy> g = Collections.emptyList();

  @Override protected Object clone() {
    return a();
  }

  /**
   * Object.clone copies fields shallowly, so the copy shares the strategy lists; the
   * AssertionError cannot occur because the class implements Cloneable.
   */
  protected d_2 a() {
    try {
      return (d_2) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Replaces the mask instead of adding to it: passing only Modifier.STATIC means transient fields
   * are no longer excluded, and passing nothing sets the mask to 0 so no field is dropped for its
   * modifiers.
   */
  public d_2 a(int... modifiers) {
    d_2 result = a();
    result.c = 0;
    for (int modifier : modifiers) {
      result.c |= modifier;
    }
    return result;
  }

  public d_2 b() {
    d_2 result = a();
    result.e = true;
    return result;
  }

  @Override public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();

    // Both directions are decided once, when Gson asks for the adapter, and captured by the
    // anonymous adapter below.
    final boolean skipSerialize = a(rawType, true);
    final boolean skipDeserialize = a(rawType, false);

    // Returning null makes Gson move on to the next factory for types this exclusion logic does
    // not touch.
    if (!skipSerialize && !skipDeserialize) {
      return null;
    }

    return new TypeAdapter<T>() {
      /** Created lazily on first use. */
      private TypeAdapter<T> f;

      // An excluded type is never decoded. The code calls in.skipValue() and yields null.
      @Override public T read(JsonReader in) throws IOException {
        if (skipDeserialize) {
          in.skipValue();
          return null;
        }
        return b().read(in);
      }

      @Override public void write(JsonWriter out, T value) throws IOException {
        if (skipSerialize) {
          out.nullValue();
          return;
        }
        b().write(out, value);
      }

      // getDelegateAdapter skips this factory, so the lookup finds the adapter Gson would
      // otherwise use and cannot recurse back into create.
      private TypeAdapter<T> b() {
        TypeAdapter<T> delegate = f;
        return delegate != null ? delegate
            : (f = gson.getDelegateAdapter(d_2.this, type));
      }
    };
  }

  /**
   * Returns true to skip the field, stopping at the first rule that matches.
   */
  public boolean a(Field field, boolean serialize) {
    if ((c & field.getModifiers()) != 0) {
      return true;
    }
    if (b != -1.0
        && !a(field.getAnnotation(Since.class), field.getAnnotation(Until.class))) {
      return true;
    }
    if (field.isSynthetic()) {
      return true;
    }

    if (e) {
      Expose annotation = field.getAnnotation(Expose.class);
      // In Expose-only mode a field without the annotation is always skipped; with it, the flag
      // for the current direction must be true.
      if (annotation == null || (serialize ? !annotation.serialize() : !annotation.deserialize())) {
        return true;
      }
    }

    if (!d && b(field.getType())) {
      return true;
    }

    if (a(field.getType())) {
      return true;
    }

    // FieldAttributes is built only when there is at least one strategy to consult.
    List<ExclusionStrategy> list = serialize ? f : g;
    if (!list.isEmpty()) {
      FieldAttributes fieldAttributes = new FieldAttributes(field);
      for (ExclusionStrategy exclusionStrategy : list) {
        if (exclusionStrategy.shouldSkipField(fieldAttributes)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Applies the version, inner-class, anonymous/local and strategy rules to a class; modifier,
   * synthetic and Expose rules are field-only.
   */
  public boolean a(Class<?> clazz, boolean serialize) {
    if (b != -1.0
        && !a(clazz.getAnnotation(Since.class), clazz.getAnnotation(Until.class))) {
      return true;
    }

    if (!d && b(clazz)) {
      return true;
    }

    if (a(clazz)) {
      return true;
    }

    List<ExclusionStrategy> list = serialize ? f : g;
    for (ExclusionStrategy exclusionStrategy : list) {
      if (exclusionStrategy.shouldSkipClass(clazz)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Enum constants with bodies compile to anonymous classes, so enums are exempted here to keep
   * them serializable.
   */
  private boolean a(Class<?> clazz) {
    return !Enum.class.isAssignableFrom(clazz)
        && (clazz.isAnonymousClass() || clazz.isLocalClass());
  }

  private boolean b(Class<?> clazz) {
    return clazz.isMemberClass() && !c(clazz);
  }

  private boolean c(Class<?> clazz) {
    return (clazz.getModifiers() & Modifier.STATIC) != 0;
  }

  private boolean a(Since since, Until until) {
    return a(since) && a(until);
  }

  /**
   * Passes when the value is at most the threshold: with a threshold of 1.0, Since(1.0) passes and
   * Since(1.1) fails.
   */
  private boolean a(Since annotation) {
    return annotation == null || !(annotation.value() > this.b);
  }

  /**
   * Passes only when the value is above the threshold: with 1.0, Until(1.1) passes and Until(1.0)
   * fails.
   */
  private boolean a(Until annotation) {
    return annotation == null || !(annotation.value() <= this.b);
  }
}
