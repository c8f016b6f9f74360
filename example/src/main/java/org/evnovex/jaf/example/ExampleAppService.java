package org.evnovex.jaf.example;

import org.evnovex.jaf.app.BaseAppService;
import org.evnovex.jaf.audit.shared.AuditService;
import org.evnovex.jaf.example.product.ProductService;
import org.evnovex.jaf.security.service.AuthService;

/**
 * The example's application service: the framework's services and the example's ProductService,
 * which the client screens call through BaseClientAppContext.getCurrentAppService() (by interface,
 * and the grids and dialogs by method name). {@link ExampleAppServiceHandler#newAppService} makes it.
 */
public interface ExampleAppService extends BaseAppService, AuthService, AuditService, ProductService {
}
