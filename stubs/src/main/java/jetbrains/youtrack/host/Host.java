// Stand-in for the issue tracker that loads the plugin (the host is not available here): its
// start. It makes the store, the Spring context with the host's beans and the plugin's wiring,
// registers the persistent classes, entity classes and enums, calls the lifecycle listeners and
// applies the migrations. call runs code as the host runs a request: as a user, in a transaction.
package jetbrains.youtrack.host;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.CronValidator;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.category.EntityMemberEventCategory;
import jetbrains.youtrack.event.persistent.AbstractChangeHandler;
import jetbrains.youtrack.event.persistent.EventHandler;
import jetbrains.youtrack.event.persistent.EventProducerImpl;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.api.ring.HubUuidResolver;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.customfields.ring.AssigneeFieldLocator;
import jetbrains.youtrack.persistent.XdApplicationMetaData;
import jetbrains.youtrack.refactoring.XdRefactoring;
import kotlinx.dnq.XdEntity;
import kotlinx.dnq.XdEntityType;
import kotlinx.dnq.XdModel;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class Host {
  private static GenericApplicationContext context;
  private static EventProducerImpl eventProducer;

  public static EventProducerImpl getEventProducer() {
    return eventProducer;
  }

  public static synchronized GenericApplicationContext start() {
    if (context != null) {
      context.close();
    }
    TransientEntityStore store = TransientEntityStore.reset();
    store.addBeforeFlushHook(DnqUtils::runBeforeFlushTrigger);
    XdModel.INSTANCE.clear();
    XdModel.INSTANCE.installHooks(store);
    new IssueImpl().run();
    new ProjectImpl().run();
    new UserImpl().run();
    new ProjectCustomFieldImpl().run();
    new UsersBundleImpl().run();
    new ApplicationMetaDataImpl().run();
    store.setSuperType("UserProjectCustomField", "ProjectCustomField");
    DnqUtils.setPersistentEnumContainer("EventType", EventTypeImpl.CONTAINER);
    XdModel.INSTANCE.register(entityTypes().toArray(new XdEntityType[0]));

    final Entity[] users = _Txn.evalNew(() -> {
      DnqUtils.getCurrentTransientSession().newEntity("ApplicationMetaData");
      DnqUtils.getCurrentTransientSession().newEntity("TrustStorage");
      return new Entity[]{UserImpl.create("guest", "Guest", null), UserImpl.create("undefined", "Undefined user", null)};
    });
    PrincipalManager principalManager = new PrincipalManager();
    CurrentUserProvider currentUser = new CurrentUserProvider(principalManager, users[0]);
    GenericApplicationContext ctx = new GenericApplicationContext();
    ServiceLocator.setContext(ctx);
    ctx.registerBean("localizer", Localizer.class, Localizer::new);
    ctx.registerBean("principalManager", PrincipalManager.class, () -> principalManager);
    ctx.registerBean("currentUser", CurrentUserProvider.class, () -> currentUser);
    ctx.registerBean("userService", UserService.class, () -> new UserService(users[0]));
    ctx.registerBean("undefinedUser", Entity.class, () -> users[1]);
    ctx.registerBean("userFields", UserFields.class, UserFields::new);
    ctx.registerBean("assignneFieldLocator", AssigneeFieldLocator.class, AssigneeFieldLocator::new);
    ctx.registerBean("issueAssignee", SuppliedField.class, () -> new SuppliedField("Assignee"));
    ctx.registerBean("cronValidator", CronValidator.class, CronValidator::new);
    ctx.registerBean("statService", StatisticsService.class, () -> new StatisticsService(currentUser));
    ctx.registerBean("hubUuidResolver", HubUuidResolver.class, HubUuidResolver::new);
    ctx.registerBean("commandService", CommandService.class, () -> new CommandService(currentUser));
    ctx.registerBean("notificationProvider", NotificationProvider.class, NotificationProvider::new);
    ctx.registerBean("typeConvertManager", TypeConvertManager.class, TypeConvertManager::new);
    new XmlBeanDefinitionReader(ctx).loadBeanDefinitions("classpath:META-INF/vcs-integration.xml");
    ctx.refresh();
    context = ctx;
    eventProducer = new EventProducerImpl((Collection) ctx.getBeansOfType(AbstractChangeHandler.class).values(), ctx.getBeansOfType(EventHandler.class).values(),
        ctx.getBeansOfType(EntityMemberEventCategory.class).values());
    eventProducer.install(store);

    _Txn.run(() -> {
      for (EnumConst.Container container : DnqUtils.getPersistentEnumContainers()) {
        for (EnumConst c : container.getAll()) {
          c.get();
        }
      }
    });
    for (AppLifecycleListener listener : ctx.getBeansOfType(AppLifecycleListener.class).values()) {
      listener.init();
      listener.start();
    }
    runRefactorings();
    return ctx;
  }

  /**
   * The companion entity types of every entity class on the class path.
   */
  private static List<XdEntityType<?>> entityTypes() {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
      protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
        return definition.getMetadata().isIndependent();
      }
    };
    scanner.addIncludeFilter(new AssignableTypeFilter(XdEntity.class));
    List<XdEntityType<?>> types = new ArrayList<XdEntityType<?>>();
    for (BeanDefinition definition : scanner.findCandidateComponents("jetbrains")) {
      try {
        Object companion = Class.forName(definition.getBeanClassName()).getField("Companion").get(null);
        if (companion instanceof XdEntityType) {
          types.add((XdEntityType<?>) companion);
        }
      } catch (NoSuchFieldException e) {
        // an entity class without an entity type of its own
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    return types;
  }

  /**
   * Applies each migration whose condition holds, each in its own transaction.
   */
  public static void runRefactorings() {
    final Entity meta = _Txn.evalNew(() -> QueryOperations.getFirst(QueryOperations.<Entity>queryGetAll("ApplicationMetaData")));
    for (final Refactoring r : context.getBeansOfType(Refactoring.class).values()) {
      _Txn.run(() -> {
        if (r.shouldApply(meta)) {
          r.apply(meta);
        }
      });
    }
    for (final XdRefactoring r : context.getBeansOfType(XdRefactoring.class).values()) {
      _Txn.run(() -> {
        XdApplicationMetaData xdMeta = kotlinx.dnq.XdEntityKt.toXd(meta);
        if (r.shouldApply(xdMeta)) {
          r.run(xdMeta);
        }
      });
    }
  }

  /**
   * A request body as the host reads it: JSON into the REST bean, through its JAXB annotations.
   */
  public static <T> T body(String json, Class<T> type) {
    try {
      return new ObjectMapper().registerModule(new JaxbAnnotationModule())
          .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, type);
    } catch (JsonProcessingException e) {
      throw new BadRequestException(e.getMessage());
    }
  }

  public static <T> T getBean(String name) {
    return (T) context.getBean(name);
  }

  /**
   * Runs the body as the user, in a transaction of its own.
   */
  public static <T> T call(Entity user, _FunctionTypes._return_P0_E0<T> body) {
    CurrentUserProvider currentUser = getBean("currentUser");
    currentUser.login(user);
    try {
      return _Txn.evalNew(body);
    } finally {
      currentUser.login(null);
    }
  }
}
