/*
 * Defines the fixed set of reasons why a VCS change could not be matched to a user, as a
 * persistent enumeration whose entities have the type NoUserReason. Each constant's update hands a
 * byte code, a localization message key and a processor-type tag to updateConstructor, which
 * writes them onto the entity only while that entity is new. The shared container's getAll returns
 * all 27 constants, and run registers both this class instance and that container under the entity
 * type name. When the reasons are shown, getDescription localizes the stored message key and
 * getDisplayName returns the stored constant name.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Instances hold no state of their own: all per-reason data lives on the entity properties code,
 * messageKey and processorType.
 */
public class NoUserReasonImpl extends BasePersistentClassImpl {
  /**
   * Key under which run registers both the persistent class and the enum container, so it must
   * match the type name passed to every constant below.
   */
  private static String __ENTITY_TYPE__ = "NoUserReason";
  /**
   * The constants below pass this container to their constructors, so it is initialized first in
   * the static field order.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    @Override
    public final EnumConst.Container[] getReferencedEnums() {
      // NoUserReason points to no other enumeration, so the array is empty.
      return new EnumConst.Container[]{};
    }

    @Override
    public void initStaticVariables() {
    }

    @Override
    public final EnumConst[] getAll() {
      // Reads the constant fields at call time, so it sees them only after class initialization
      // has assigned them. A constant missing from this list is not returned here even though it
      // is declared.
      return new EnumConst[]{LEGACY_CHANGE, TEAMCITY_NO_USER_INFO_PROVIDED, TEAMCITY_NO_USER, TEAMCITY_NO_EMAIL_FOR_THAT_USER, TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL, TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL, TEAMCITY_ERROR_RETRIEVING_USER, UPSOURCE_NO_USER, HUB_ERROR_RING_INTEGRATION, HUB_ERROR_FORCE_SYNC, HUB_NULL_USER, HUB_MULTIPLE_USERS, VCS_NOT_IN_COMMITTERS_GROUP, BITBUCKET_NO_USER_INFO_PROVIDED, BITBUCKET_NO_USER_FOUND_IN_YOUTRACK, BITBUCKET_USER_NOT_UNIQUE, BITBUCKET_NO_USER_BY_EMAIL, BITBUCKET_NO_RAW_EMAIL, BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED, GITLAB_NO_USER_INFO_PROVIDED, GITLAB_NO_USER_FOUND_IN_YOUTRACK, GITLAB_USER_NOT_UNIQUE, GITLAB_NO_EMAIL, GITHUB_NO_USER_INFO_PROVIDED, GITHUB_NO_USER_FOUND_IN_YOUTRACK, GITHUB_USER_NOT_UNIQUE, GITHUB_NO_EMAIL};
    }
  };
  public static final EnumConst LEGACY_CHANGE = new EnumConst("LEGACY_CHANGE", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      // Code 0 appears only here. Like the six TeamCity reasons, this constant is tagged
      // TeamcityBuildConfMapping.
      updateConstructor((byte) 0, "ChangeFormater.Legacy_issue_change", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst TEAMCITY_NO_USER_INFO_PROVIDED = new EnumConst("TEAMCITY_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      // The TeamCity reasons use codes 1 to 6 under TeamcityBuildConfMapping. The same numbers
      // recur under other processor types, so a code identifies a reason only together with
      // processorType.
      updateConstructor((byte) 1, "ChangeFormater.No_user_information_provided_by_TeamCity", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst TEAMCITY_NO_USER = new EnumConst("TEAMCITY_NO_USER", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 2, "ChangeFormater.User_could_not_be_found_in_TeamCity", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst TEAMCITY_NO_EMAIL_FOR_THAT_USER = new EnumConst("TEAMCITY_NO_EMAIL_FOR_THAT_USER", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 3, "ChangeFormater.No_email_specified_for_the_user_committer_in_TeamCity", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL = new EnumConst("TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 4, "ChangeFormater.Could_not_find_YouTrack_user_by_e-mail_registered_in_TeamCity_for_committer", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL = new EnumConst("TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 5, "ChangeFormater.More_than_one_YouTrack_user_found_with_email_registered_in_TeamCity_for_committer", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst TEAMCITY_ERROR_RETRIEVING_USER = new EnumConst("TEAMCITY_ERROR_RETRIEVING_USER", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 6, "ChangeFormater.Error_occured_while_retrieving_user_information_from_TeamCity_Contact_your_system_administrator", "TeamcityBuildConfMapping", e);
    }
  };
  public static final EnumConst UPSOURCE_NO_USER = new EnumConst("UPSOURCE_NO_USER", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      // Code 1 is also used by the first TeamCity, Bitbucket, GitLab and GitHub reasons. It is
      // distinguished from them only by the UpsourceChangesProcessor tag.
      updateConstructor((byte) 1, "upsource.nouser", "UpsourceChangesProcessor", e);
    }
  };
  public static final EnumConst HUB_ERROR_RING_INTEGRATION = new EnumConst("HUB_ERROR_RING_INTEGRATION", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      // The four HUB reasons use codes 101 to 104 under the same processor type as
      // UPSOURCE_NO_USER. Three of them share the message key integration.nouser.hub, so
      // getDescription returns the same text for them.
      updateConstructor((byte) 101, "integration.nouser.hub", "UpsourceChangesProcessor", e);
    }
  };
  public static final EnumConst HUB_ERROR_FORCE_SYNC = new EnumConst("HUB_ERROR_FORCE_SYNC", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 102, "integration.nouser.hub", "UpsourceChangesProcessor", e);
    }
  };
  public static final EnumConst HUB_NULL_USER = new EnumConst("HUB_NULL_USER", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 103, "integration.nouser.hub", "UpsourceChangesProcessor", e);
    }
  };
  public static final EnumConst HUB_MULTIPLE_USERS = new EnumConst("HUB_MULTIPLE_USERS", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 104, "integration.multiple_users.hub", "UpsourceChangesProcessor", e);
    }
  };
  public static final EnumConst VCS_NOT_IN_COMMITTERS_GROUP = new EnumConst("VCS_NOT_IN_COMMITTERS_GROUP", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      // Code 5 here clashes with TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL and keeps a distinct meaning
      // only because the processorType is ChangesProcessor.
      updateConstructor((byte) 5, "vcs.nouser.not_in_commiters_group", "ChangesProcessor", e);
    }
  };
  public static final EnumConst BITBUCKET_NO_USER_INFO_PROVIDED = new EnumConst("BITBUCKET_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 1, "bitbucket.nouser.no_info", "BitbucketChangesProcessor", e);
    }
  };
  public static final EnumConst BITBUCKET_NO_USER_FOUND_IN_YOUTRACK = new EnumConst("BITBUCKET_NO_USER_FOUND_IN_YOUTRACK", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 2, "bitbucket.nouser.no_user_in_youtrack", "BitbucketChangesProcessor", e);
    }
  };
  public static final EnumConst BITBUCKET_USER_NOT_UNIQUE = new EnumConst("BITBUCKET_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 3, "bitbucket.nouser.user_not_unique", "BitbucketChangesProcessor", e);
    }
  };
  public static final EnumConst BITBUCKET_NO_USER_BY_EMAIL = new EnumConst("BITBUCKET_NO_USER_BY_EMAIL", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 4, "bitbucket.nouser.no_email", "BitbucketChangesProcessor", e);
    }
  };
  public static final EnumConst BITBUCKET_NO_RAW_EMAIL = new EnumConst("BITBUCKET_NO_RAW_EMAIL", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      // Bitbucket skips code 5, so its codes run 1 to 4, then 6 and 7.
      updateConstructor((byte) 6, "bitbucket.nouser.no_raw_email", "BitbucketChangesProcessor", e);
    }
  };
  public static final EnumConst BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED = new EnumConst("BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 7, "bitbucket.nouser.authors_do_not_match", "BitbucketChangesProcessor", e);
    }
  };
  public static final EnumConst GITLAB_NO_USER_INFO_PROVIDED = new EnumConst("GITLAB_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 1, "gitlab.nouser.no_info", "GitLabChangesProcessor", e);
    }
  };
  public static final EnumConst GITLAB_NO_USER_FOUND_IN_YOUTRACK = new EnumConst("GITLAB_NO_USER_FOUND_IN_YOUTRACK", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 2, "gitlab.nouser.no_user_in_youtrack", "GitLabChangesProcessor", e);
    }
  };
  public static final EnumConst GITLAB_USER_NOT_UNIQUE = new EnumConst("GITLAB_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 3, "gitlab.nouser.user_not_unique", "GitLabChangesProcessor", e);
    }
  };
  public static final EnumConst GITLAB_NO_EMAIL = new EnumConst("GITLAB_NO_EMAIL", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 4, "gitlab.nouser.no_email", "GitLabChangesProcessor", e);
    }
  };
  public static final EnumConst GITHUB_NO_USER_INFO_PROVIDED = new EnumConst("GITHUB_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 1, "github.nouser.no_info", "GithubRepo", e);
    }
  };
  public static final EnumConst GITHUB_NO_USER_FOUND_IN_YOUTRACK = new EnumConst("GITHUB_NO_USER_FOUND_IN_YOUTRACK", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 2, "github.nouser.no_user_in_youtrack", "GithubRepo", e);
    }
  };
  public static final EnumConst GITHUB_USER_NOT_UNIQUE = new EnumConst("GITHUB_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 3, "github.nouser.user_not_unique", "GithubRepo", e);
    }
  };
  public static final EnumConst GITHUB_NO_EMAIL = new EnumConst("GITHUB_NO_EMAIL", "NoUserReason", __CONTAINER__) {
    @Override
    public final void update(Entity e) {
      updateConstructor((byte) 4, "github.nouser.no_email", "GithubRepo", e);
    }
  };
  /**
   * Shared writer for every constant's update. It stores the byte code boxed as Byte and the two
   * strings as plain string properties.
   */
  private static void updateConstructor(final byte code, final String messageKey, final String processorType, final Entity e) {
    // An entity that already exists returns here untouched. Editing a code or key in a constant
    // therefore changes only entities created afterwards, and stored rows keep their old values.
    if (!(EntityOperations.isNew(e))) {
      return;
    }
    PrimitiveAssociationSemantics.set(e, "code", Byte.valueOf(code), Byte.class);
    PrimitiveAssociationSemantics.set(e, "messageKey", messageKey, String.class);
    PrimitiveAssociationSemantics.set(e, "processorType", processorType, String.class);
  }

  /**
   * Registers this instance as the persistent class and the container as the enum for the entity
   * type, making both available through DnqUtils under the name NoUserReason.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getDescription(Entity server, Entity entity) {
    // Looks up the localizer bean on each call and localizes the entity's messageKey with no
    // arguments. For example, a GITLAB_NO_EMAIL entity yields the text stored under
    // gitlab.nouser.no_email.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(PrimitiveAssociationSemantics.get(entity, "messageKey", String.class, null), new Object[0]);
  }

  @Override
  public String getDisplayName(Entity entity) {
    // The superclass result is not used. The name comes only from the entity's own property.
    super.getDisplayName(entity);
    // Yields the constant name, such as GITHUB_NO_EMAIL, or null when the property is absent.
    return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }
  private static final String __CLASS_SIMPLE_NAME__ = "NoUserReason";
}
