// Stand-in for the framework: the parameter holders of an old and a new model, built by the caller.
package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INamedParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class Holders {

  private Holders() {
  }

  /** Items in the order they were added; find takes the first match. Subclasses implement the holder interface. */
  public abstract static class ItemsHolder<T extends INamedParameterHolder> implements IParametersHolder {
    private final ParameterCollection parameters;
    private final List<T> items = new ArrayList<>();

    ItemsHolder(final ParameterCollection parameters) {
      this.parameters = parameters;
    }

    <I extends T> I add(final I item) {
      items.add(item);
      return item;
    }

    @Override
    public ParameterCollection getParameters() {
      return parameters;
    }

    public Stream<T> getItems() {
      return items.stream();
    }

    @Nullable
    public T getItemByName(final String name) {
      return first(item -> item.getName().equals(name));
    }

    public T find(final IComparisonContext context,
                  final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
      return orThrow(tryFind(context, pointer), pointer);
    }

    @Nullable
    public T tryFind(final IComparisonContext context,
                     final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
      return first(item -> pointer.isPresent(context, item));
    }

    public <V> T find(final IComparisonContext context,
                      final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer,
                      final V value) {
      return orThrow(tryFind(context, pointer, value), pointer);
    }

    @Nullable
    public <V> T tryFind(final IComparisonContext context,
                         final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer,
                         final V value) {
      return first(item -> pointer.isPresent(context, item) && Objects.equals(pointer.value(context, item), value));
    }

    @Nullable
    private T first(final Predicate<T> predicate) {
      return items.stream().filter(predicate).findFirst().orElse(null);
    }

    private T orThrow(@Nullable final T item, final Object pointer) {
      if (item == null) {
        throw new NoSuchElementException(this + " has no item with " + pointer);
      }
      return item;
    }
  }

  public abstract static class ModelHolder<E extends IEntityParameterHolder> extends ItemsHolder<E>
    implements IEntitiesModelParameterHolder {
    private final EntitiesModel model;
    @Nullable
    private final String extZone;

    ModelHolder(final EntitiesModel model, @Nullable final String extZone, final ParameterCollection parameters) {
      super(parameters);
      this.model = model;
      this.extZone = extZone;
    }

    public EntitiesModel getEntitiesModel() {
      return model;
    }

    @Nullable
    public String getExtZone() {
      return extZone;
    }

    Entity newEntity(final String name, @Nullable final IEntityParameterHolder parent) {
      return model.addEntity(name, parent == null ? null : parent.getEntity(), extZone);
    }
  }

  public abstract static class EntityHolder<A extends IAttributeParameterHolder, E extends IEntityParameterHolder,
    M extends IEntitiesModelParameterHolder> extends ItemsHolder<A> implements IEntityParameterHolder {
    private final Entity entity;
    private final M owner;
    @Nullable
    private final E parent;

    EntityHolder(final Entity entity, final M owner, @Nullable final E parent, final ParameterCollection parameters) {
      super(parameters);
      this.entity = entity;
      this.owner = owner;
      this.parent = parent;
    }

    @Override
    public Entity getEntity() {
      return entity;
    }

    @Override
    public String getName() {
      return entity.getName();
    }

    @Override
    public M getOwner() {
      return owner;
    }

    @Nullable
    @Override
    public E getParent() {
      return parent;
    }

    @Override
    public String toString() {
      return entity.getName();
    }
  }

  public abstract static class AttributeHolder<E extends IEntityParameterHolder> implements IAttributeParameterHolder {
    private final Attribute attribute;
    private final E owner;
    private final ParameterCollection parameters;

    AttributeHolder(final Attribute attribute, final E owner, final ParameterCollection parameters) {
      this.attribute = attribute;
      this.owner = owner;
      this.parameters = parameters;
    }

    @Override
    public Attribute getAttribute() {
      return attribute;
    }

    @Override
    public E getOwner() {
      return owner;
    }

    @Override
    public String getName() {
      return attribute.getName();
    }

    @Override
    public DataTypeList getTypes() {
      return attribute.getTypes();
    }

    @Override
    public boolean isNullable() {
      return attribute.isNullable();
    }

    @Override
    public ParameterCollection getParameters() {
      return parameters;
    }

    @Override
    public String toString() {
      return attribute.toString();
    }
  }

  public static final class NewModel extends ModelHolder<INewEntityParameterHolder> implements INewEntitiesModelParameterHolder {
    public NewModel(final EntitiesModel model, @Nullable final String extZone, final ParameterCollection parameters) {
      super(model, extZone, parameters);
    }

    public NewEntity entity(final String name, @Nullable final NewEntity parent, final ParameterCollection parameters) {
      return add(new NewEntity(newEntity(name, parent), this, parent, parameters));
    }
  }

  public static final class OldModel extends ModelHolder<IOldEntityParameterHolder> implements IOldEntitiesModelParameterHolder {
    public OldModel(final EntitiesModel model, @Nullable final String extZone, final ParameterCollection parameters) {
      super(model, extZone, parameters);
    }

    public OldEntity entity(final String name, @Nullable final OldEntity parent, final ParameterCollection parameters) {
      return add(new OldEntity(newEntity(name, parent), this, parent, parameters));
    }
  }

  public static final class NewEntity
    extends EntityHolder<INewAttributeParameterHolder, INewEntityParameterHolder, INewEntitiesModelParameterHolder>
    implements INewEntityParameterHolder {
    NewEntity(final Entity entity, final NewModel owner, @Nullable final NewEntity parent,
              final ParameterCollection parameters) {
      super(entity, owner, parent, parameters);
    }

    public NewAttribute attribute(final String name, final DataTypeList types, final boolean nullable,
                                  final ParameterCollection parameters) {
      return add(new NewAttribute(getEntity().addAttribute(name, types, nullable), this, parameters));
    }
  }

  public static final class OldEntity
    extends EntityHolder<IOldAttributeParameterHolder, IOldEntityParameterHolder, IOldEntitiesModelParameterHolder>
    implements IOldEntityParameterHolder {
    OldEntity(final Entity entity, final OldModel owner, @Nullable final OldEntity parent,
              final ParameterCollection parameters) {
      super(entity, owner, parent, parameters);
    }

    public OldAttribute attribute(final String name, final DataTypeList types, final boolean nullable,
                                  final ParameterCollection parameters) {
      return add(new OldAttribute(getEntity().addAttribute(name, types, nullable), this, parameters));
    }
  }

  public static final class NewAttribute extends AttributeHolder<INewEntityParameterHolder>
    implements INewAttributeParameterHolder {
    NewAttribute(final Attribute attribute, final NewEntity owner, final ParameterCollection parameters) {
      super(attribute, owner, parameters);
    }
  }

  public static final class OldAttribute extends AttributeHolder<IOldEntityParameterHolder>
    implements IOldAttributeParameterHolder {
    OldAttribute(final Attribute attribute, final OldEntity owner, final ParameterCollection parameters) {
      super(attribute, owner, parameters);
    }
  }
}
