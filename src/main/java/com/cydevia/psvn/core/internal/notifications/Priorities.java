/*
 * Defines the integer priorities that the notification creators attach to each notification they
 * build, grouped by work items, builds, documents, test runs and plans. The values are not unique:
 * many events share 0, 100, 200 or 700, so a priority cannot identify an event. The creators below
 * read them directly: attachments use WORK_ITEM_ATTACHMENT, comments WORK_ITEM_COMMENTED, document
 * updates DOCUMENT_UPDATED, and finished builds BUILD_FINISHED plus PROJEC_BUILT.
 */
package com.cydevia.psvn.core.internal.notifications;

public class Priorities
{
  // work items
  public static final int WORK_ITEM_COMMENTED = 0;
  public static final int WORK_ITEM_WORK_RECORD_ADDED = 0;
  public static final int WORK_ITEM_DELETED = 100;
  public static final int WORK_ITEM_ATTACHMENT = 100;

  public static final int WORK_ITEM_UPDATED = 200;
  public static final int WORK_ITEM_APPROVAL = 300;
  public static final int WORK_ITEM_ASSIGNED = 400;
  public static final int WORK_ITEM_STATUS = 500;
  public static final int WORK_ITEM_CREATED = 600;
  /**
   * Shares 100 with WORK_ITEM_DELETED and WORK_ITEM_ATTACHMENT, so these three events cannot be
   * told apart by priority alone.
   */
  public static final int WORK_ITEM_LINKED = 100;

  public static final int LINKED_WORK_ITEM_UPDATED = 0;
  public static final int BACKLINKED_WORK_ITEM_UPDATED = 0;
  public static final int WORK_ITEM_VOTE = 100;
  public static final int WORK_ITEM_WATCHER = 0;
  public static final int REVISION_LINKED = 0;

  // builds
  public static final int BUILD_FINISHED = 100;
  /**
   * Still passed by BuildNotificationCreator for the extra "project-built" notification it sends
   * with every "build-finished" one.
   */
  @Deprecated
  public static final int PROJEC_BUILT = 0;

  // documents
  public static final int DOCUMENT_COMMENTED = 0;
  public static final int DOCUMENT_COMMENT_REMOVED = 0;

  public static final int DOCUMENT_UPDATED = 200;
  public static final int DOCUMENT_STATUS_CHANGED = 500;
  /**
   * Document creation, deletion and move and all three module events share 700, the largest value
   * defined here.
   */
  public static final int DOCUMENT_CREATED = 700;
  public static final int DOCUMENT_DELETED = 700;
  public static final int DOCUMENT_MOVED = 700;
  public static final int MODULE_CREATED = 700;
  public static final int MODULE_UPDATED = 700;
  public static final int MODULE_DELETED = 700;
  
  // test runs
  public static final int TESTRUN_FINISHED = 200;
  public static final int TESTRUN_STATUS_CHANGED = 100;
  public static final int TESTRUN_UPDATED = 0;
  public static final int TESTRUN_DELETED = 0;
  
  // plans
  public static final int PLAN_CREATED = 0;
  public static final int PLAN_UPDATED = 0;
  public static final int PLAN_DELETED = 0;
  public static final int PLAN_STATUS_CHANGED = 100;
  public static final int PLAN_WORKITEM_ADDED = 200;
  public static final int PLAN_WORKITEM_REMOVED = 200;

}
