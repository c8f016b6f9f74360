package org.evnovex.jaf.example;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.evnovex.jaf.app.AppUser;
import org.evnovex.jaf.app.AppUserProvider;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.app.BaseServerAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.settings.user.BaseUserSettingsProvider;
import org.evnovex.jaf.settings.user.impl.BaseUserSettingsProviderImpl;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The example host: loads the example's Spring context (settings in jaf-example.properties, each
 * overridable by a system property), sets the thread contexts a host sets and signs in the
 * stand-in user.
 */
public class ExampleApp {

    public static final String CONTEXT_LOCATION = "org/evnovex/jaf/example/applicationContext.xml";

    /**
     * The framework's string resources.
     */
    public static final String[] BUNDLE_BASE_NAMES = {
        "org.evnovex.jaf.persistence.exception.messages",
        "org.evnovex.jaf.hibernate.messages",
        "org.evnovex.jaf.asynctask.shared.messages",
        "org.evnovex.jaf.security.messages",
        "org.evnovex.jaf.asynctask.client.swtjface.messages",
        "org.evnovex.jaf.audit.client.swtjface.auditEvent.messages",
        "org.evnovex.jaf.security.client.swtjface.messages"
    };

    /**
     * The stand-in user of methodsecurity-context.xml.
     */
    public static final String USERNAME = "admin";

    public static final String PASSWORD = "admin";

    /**
     * Sets the current thread's application and user contexts, loads the example context and signs
     * in the stand-in user.
     *
     * @return the loaded context; the caller closes it.
     */
    public static ConfigurableApplicationContext start() {
        // The same provider serves the server context and the user context below; it reads Spring
        // Security's context at each call, so it answers ANONYMOUS_USER_NAME until the
        // authentication is set.
        AppUserProvider<String, AppUser<String>> appUserProvider = new SignedInAppUserProvider();
        // The thread contexts become current before the Spring context loads, so a bean that asks
        // for the current context while loading finds one.
        new BaseServerAppContext<String, AppUser<String>>(new StringResources(BUNDLE_BASE_NAMES), appUserProvider)
            .setAsCurrent();
        BaseUserContext<AppUser<String>> userContext = new BaseUserContext<AppUser<String>>();
        userContext.setLocale(Locale.ENGLISH);
        userContext.setAsCurrent();

        // Loading throws if the context file is missing from the classpath or a bean fails to be
        // made.
        ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT_LOCATION);

        // A stand-in for sign-in, which is not part of the framework: the in-memory user of the
        // context's authentication manager. Threads the client starts (the async tasks controller
        // sends its SecurityContext first) inherit it, as they inherit the framework's contexts.
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
        // Throws an AuthenticationException when the credentials are not accepted; start() then
        // ends without returning a context.
        Authentication authentication = context.getBean("authenticationManager", AuthenticationManager.class)
            .authenticate(new UsernamePasswordAuthenticationToken(USERNAME, PASSWORD));
        // Stored after the strategy switch above: setStrategyName replaces the holder's strategy,
        // and an authentication stored before the switch would be lost.
        SecurityContextHolder.getContext().setAuthentication(authentication);
        // Taken only now, after the authentication is set; asked earlier, the provider would give
        // the anonymous user.
        userContext.setAppUser(appUserProvider.getAuthentifiedAppUser());

        return context;
    }

    /**
     * Sets the current thread's client context (after {@link #start()}, whose server context it
     * keeps for the calls): the screens reach the context's services through its application
     * service ({@link ExampleAppService}).
     */
    public static void startClient(BeanFactory context) {
        // Read before the client context replaces it on this thread; the handler makes it current
        // again for each service call.
        BaseAppContext serverAppContext = BaseAppContext.getBaseCurrent();
        new BaseClientAppContext<BaseUserSettingsProvider, ExampleAppService>(serverAppContext.getStringResources(),
            new BaseUserSettingsProviderImpl(), ExampleAppServiceHandler.newAppService(context, serverAppContext))
            .setAsCurrent();
    }

    /**
     * Starts the example, prints what the signed-in user sees of the method security data and
     * opens the example's window ({@link ExampleWindow}) until the user closes it.
     */
    public static void main(String[] args) {
        // Outside the try: if start() throws, there is no context to close.
        ConfigurableApplicationContext context = start();
        try {
            AuthService authService = context.getBean("authService", AuthService.class);
            System.out.println("Signed in as " + USERNAME + " " + authService.getUserAuthorities()
                + ", security context " + authService.getCurrentAuthContext().getName());
            // The TreeMap sorts the beans by name, so the printout has a stable order.
            for (Map.Entry<String, Map<String, Boolean>> beanMethodsAccessibilities
                    : new TreeMap<String, Map<String, Boolean>>(authService.getBeansMethodsAccessibilities()).entrySet()) {
                int accessible = 0;
                for (Boolean beanMethodAccessibility : beanMethodsAccessibilities.getValue().values()) {
                    // Counts the methods mapped to true.
                    accessible += beanMethodAccessibility ? 1 : 0;
                }
                System.out.println("Secured bean " + beanMethodsAccessibilities.getKey() + ": "
                    + beanMethodsAccessibilities.getValue().size() + " methods, " + accessible + " accessible");
            }
            // After the printout, which called the beans with the server context current; before
            // seeding, which reaches the service through the client context.
            startClient(context);
            ExampleWindow window = new ExampleWindow(context);
            SecurityScreens.addTo(window);
            AuditScreens.seedProducts();
            AuditScreens.addTo(window);
            window.run();
        } finally {
            // Closes the context also when seeding or the window throws.
            context.close();
        }
        // The server-push listener thread never ends by itself.
        System.exit(0);
    }

    /**
     * Users of the signed-in user: the current Spring Security authentication's name serves as
     * username and identity.
     */
    private static class SignedInAppUserProvider implements AppUserProvider<String, AppUser<String>> {

        @Override
        public String getAuthentifiedAppUserUsername() {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // A missing or unauthenticated authentication gives ANONYMOUS_USER_NAME.
            return authentication != null && authentication.isAuthenticated() ? authentication.getName() : ANONYMOUS_USER_NAME;
        }

        @Override
        public String getAuthentifiedAppUserIdentity() {
            return getAuthentifiedAppUserUsername();
        }

        @Override
        public AppUser<String> getAuthentifiedAppUser() {
            return getAppUserByUsername(getAuthentifiedAppUserUsername());
        }

        @Override
        public AppUser<String> getAppUserByUsername(final String username) {
            // A new object on every call, with the username as its identity; it does not override
            // equals, so two calls give objects that compare unequal.
            return new AppUser<String>() {
                @Override
                public String getUsername() {
                    return username;
                }

                @Override
                public String getIdentity() {
                    return username;
                }
            };
        }
    }
}
