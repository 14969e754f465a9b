package app.qoe;

/**
 * 带标识与名称的条目接口。
 */
public interface IdentifiedItem {
  /**
   * Identifier and display name of an item.
   */
  String getId();
  String getName();

}
