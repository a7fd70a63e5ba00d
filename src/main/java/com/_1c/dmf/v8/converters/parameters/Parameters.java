/*
 * Declares the named parameter pointers that converters use to read parameters off model objects,
 * grouped by the kind of object they describe. Each constant is a ParameterPointer holding only a
 * name. Presence is a contains check on the holder's parameter collection, and the value is
 * whatever that collection stores under the name, cast to the pointer's type. value and
 * valueOrNull both test presence first, so a missing parameter gives NoSuchElementException or
 * null in turn. The comparison context is passed through but never consulted here.
 */
package com._1c.dmf.v8.converters.parameters;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.v8.converters.parameters.documentjournal.GraphContent;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Parameters of the model objects. A marker carries no value; the others are typed by their value.
 */
public final class Parameters {

  // Metadata objects
  public static final ParameterPointer<UUID> MD_OBJECT_ID = new ParameterPointer<>("MD_OBJECT_ID");
  public static final ParameterPointer<String> MD_OBJECT_CODE = new ParameterPointer<>("MD_OBJECT_CODE");
  public static final ParameterPointer<UUID> EXTENSION = new ParameterPointer<>("EXTENSION");
  public static final ParameterPointer<Void> ID = new ParameterPointer<>("ID");
  public static final ParameterPointer<Void> PARENT = new ParameterPointer<>("PARENT");
  public static final ParameterPointer<Void> MARKED = new ParameterPointer<>("MARKED");
  public static final ParameterPointer<Void> IS_NOT_FOLDER = new ParameterPointer<>("IS_NOT_FOLDER");
  public static final ParameterPointer<Void> IS_METADATA = new ParameterPointer<>("IS_METADATA");
  public static final ParameterPointer<Void> LINE_NO = new ParameterPointer<>("LINE_NO");
  public static final ParameterPointer<Void> DB_SEPARATOR = new ParameterPointer<>("DB_SEPARATOR");
  public static final ParameterPointer<DbFieldDomain> DB_FIELD_DOMAIN = new ParameterPointer<>("DB_FIELD_DOMAIN");
  /**
   * Its value is the MD_OBJECT_ID of the recorded metadata object; ChangeRecUtils looks that id up
   * among the table owner's entities.
   */
  public static final ParameterPointer<UUID> CHANGE_REC = new ParameterPointer<>("CHANGE_REC");
  public static final ParameterPointer<Void> MESSAGE_NUMBER = new ParameterPointer<>("MESSAGE_NUMBER");

  // Predefined data
  public static final ParameterPointer<Void> PREDEFINED_ID = new ParameterPointer<>("PREDEFINED_ID");
  /**
   * PredefinedDataUtils reads this with valueOrNull on both the new and the old metadata object,
   * and absence on either side yields an empty set of changed ids.
   */
  public static final ParameterPointer<PredefinedData> PREDEFINED_DATA = new ParameterPointer<>("PREDEFINED_DATA");
  public static final ParameterPointer<Boolean> UPDATE_PREDEFINED_DATA = new ParameterPointer<>("UPDATE_PREDEFINED_DATA");
  public static final ParameterPointer<UUID> INIT_PREDEFINED_DATA = new ParameterPointer<>("INIT_PREDEFINED_DATA");

  // Documents and document journals
  public static final ParameterPointer<Void> POSTED = new ParameterPointer<>("POSTED");
  public static final ParameterPointer<Void> POSTING = new ParameterPointer<>("POSTING");
  public static final ParameterPointer<Void> DATE = new ParameterPointer<>("DATE");
  public static final ParameterPointer<Void> NUMBER = new ParameterPointer<>("NUMBER");
  public static final ParameterPointer<Void> DOCUMENT_JOURNAL = new ParameterPointer<>("DOCUMENT_JOURNAL");
  /**
   * The unchecked cast in value does not check the element type, so a set of other values surfaces
   * only where an element is used.
   */
  public static final ParameterPointer<Set<UUID>> JOURNAL_DOCUMENTS = new ParameterPointer<>("JOURNAL_DOCUMENTS");
  public static final ParameterPointer<Void> DOCUMENT_REF = new ParameterPointer<>("DOCUMENT_REF");
  public static final ParameterPointer<Void> DOCUMENT_DATE = new ParameterPointer<>("DOCUMENT_DATE");
  public static final ParameterPointer<Void> DOCUMENT_MARKED = new ParameterPointer<>("DOCUMENT_MARKED");
  public static final ParameterPointer<Void> DOCUMENT_POSTED = new ParameterPointer<>("DOCUMENT_POSTED");
  public static final ParameterPointer<Void> DOCUMENT_NUMBER = new ParameterPointer<>("DOCUMENT_NUMBER");
  public static final ParameterPointer<Void> GRAPH = new ParameterPointer<>("GRAPH");
  /**
   * Its value maps each document metadata id to the property id that fills the graph column.
   */
  public static final ParameterPointer<GraphContent> GRAPH_CONTENT = new ParameterPointer<>("GRAPH_CONTENT");

  // Information registers
  public static final ParameterPointer<Void> INFO_REG = new ParameterPointer<>("INFO_REG");
  /**
   * Its value is one of the InfoRegPeriodicity constants.
   */
  public static final ParameterPointer<InfoRegPeriodicity> INFO_REG_PERIODICITY = new ParameterPointer<>("INFO_REG_PERIODICITY");
  public static final ParameterPointer<Void> RECORDING_MODE = new ParameterPointer<>("RECORDING_MODE");
  public static final ParameterPointer<Void> INFO_REG_DIMENSION = new ParameterPointer<>("INFO_REG_DIMENSION");
  public static final ParameterPointer<Void> PERIOD = new ParameterPointer<>("PERIOD");
  public static final ParameterPointer<Void> RECORDER = new ParameterPointer<>("RECORDER");

  // Accounting registers and charts of accounts
  public static final ParameterPointer<UUID> ACCNT_REG = new ParameterPointer<>("ACCNT_REG");
  public static final ParameterPointer<UUID> ACCNT_REG_EXTENSION_DIMENSION = new ParameterPointer<>("ACCNT_REG_EXTENSION_DIMENSION");
  public static final ParameterPointer<Void> ACCOUNT = new ParameterPointer<>("ACCOUNT");
  public static final ParameterPointer<Void> DEBIT = new ParameterPointer<>("DEBIT");
  public static final ParameterPointer<Void> CREDIT = new ParameterPointer<>("CREDIT");
  public static final ParameterPointer<Void> CORRESPOND = new ParameterPointer<>("CORRESPOND");
  public static final ParameterPointer<Void> EXT_DIMENSION_VALUE = new ParameterPointer<>("EXT_DIMENSION_VALUE");
  public static final ParameterPointer<Void> EXT_DIMENSION_HASH = new ParameterPointer<>("EXT_DIMENSION_HASH");
  public static final ParameterPointer<Integer> JOINED_EXT_DIMENSION = new ParameterPointer<>("JOINED_EXT_DIMENSION");
  public static final ParameterPointer<UUID> JOINED_ACCOUNTING_FLAG = new ParameterPointer<>("JOINED_ACCOUNTING_FLAG");
  public static final ParameterPointer<UUID> ACCOUNTING_FLAG = new ParameterPointer<>("ACCOUNTING_FLAG");
  public static final ParameterPointer<Integer> MAX_EXT_DIMENSIONS = new ParameterPointer<>("MAX_EXT_DIMENSIONS");
  public static final ParameterPointer<UUID> CHART_OF_ACCOUNTS_EXTENSION_DIMENSION =
    new ParameterPointer<>("CHART_OF_ACCOUNTS_EXTENSION_DIMENSION");
  public static final ParameterPointer<Void> CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND =
    new ParameterPointer<>("CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND");
  public static final ParameterPointer<UUID> CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF =
    new ParameterPointer<>("CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF");
  /**
   * Its value groups predefined ext-dimension rows per predefined account, in line order.
   */
  public static final ParameterPointer<ChartOfAccountsExtDimPredefinedData> CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA =
    new ParameterPointer<>("CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA");

  private Parameters() {
  }

  /**
   * Points at the parameter of one name in a holder's parameter collection.
   */
  public static final class ParameterPointer<V> implements IParameterPointer<IParametersHolder, IComparisonContext, V> {
    /**
     * The name is both the key looked up in the parameter collection and the text printed in
     * messages.
     */
    private final String name;

    /**
     * The constructor is private, so every pointer is one of the constants declared in this class.
     */
    private ParameterPointer(final String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public boolean isPresent(final IComparisonContext context, final IParametersHolder parametersHolder) {
      // Presence depends only on the name being in the holder's collection; the context argument
      // is ignored.
      return parametersHolder.getParameters().contains(name);
    }

    /** Throws NoSuchElementException where the holder lacks the parameter. */
    @Override
    @SuppressWarnings("unchecked")
    public V value(final IComparisonContext context, final IParametersHolder parametersHolder) {
      // Testing presence first means a missing parameter fails here with a message naming the
      // holder and the parameter.
      if (!isPresent(context, parametersHolder)) {
        throw new NoSuchElementException(String.format("\"%s\" has no %s parameter", parametersHolder, name));
      }
      // The cast is unchecked, so a stored value of another type is not caught here and fails only
      // where the caller uses it as V.
      return (V) parametersHolder.getParameters().getValue(name);
    }

    @Nullable
    public V valueOrNull(final IComparisonContext context, final IParametersHolder parametersHolder) {
      // A present parameter whose stored value is null also yields null here, so callers that must
      // tell the two apart should call isPresent.
      return isPresent(context, parametersHolder) ? value(context, parametersHolder) : null;
    }

    @Override
    public String toString() {
      // Printing only the name keeps messages short, for example the NoSuchElementException text
      // built by ParameterHolders.
      return name;
    }
  }
}
