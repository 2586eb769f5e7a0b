// Stand-in for the repository's class of the same name: calls onBootstrap when its context is
// refreshed and onShutdown when it is closed.
package org.springframework.extensions.surf.util;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class AbstractLifecycleBean implements ApplicationListener<ApplicationContextEvent> {

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        if (event instanceof ContextRefreshedEvent)
            this.onBootstrap(event);
        else if (event instanceof ContextClosedEvent)
            this.onShutdown(event);
    }

    protected abstract void onBootstrap(ApplicationEvent event);

    protected abstract void onShutdown(ApplicationEvent event);
}
