// Stand-in for the host: the Spring infrastructure the host gives the module's context. Transactions run on the
// database (DataSourceTransactionManager); methods annotated with Spring's @Async (the module's own @EnableAsync) and
// with the host's org.artifactory.async.Async run on one executor, "taskExecutor", that carries the caller's Spring
// security context to the worker thread. The workers don't inherit the caller's inheritable thread locals: the
// module hands its thread markers over itself (BundleAsyncContext).
package org.artifactory.standin;

import javax.sql.DataSource;

import org.artifactory.async.Async;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
public class StandinHostConfig {
    public static final String TASK_EXECUTOR = "taskExecutor";

    @Bean
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public ThreadPoolTaskExecutor standinAsyncPool() {
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        pool.setCorePoolSize(8);
        pool.setThreadFactory(Thread.ofPlatform().name("standin-async-", 1).daemon(true)
                .inheritInheritableThreadLocals(false).factory());
        pool.setWaitForTasksToCompleteOnShutdown(true);
        pool.setAwaitTerminationSeconds(30);
        return pool;
    }

    // The executor both async annotations find by its name
    @Bean(TASK_EXECUTOR)
    public DelegatingSecurityContextAsyncTaskExecutor taskExecutor(ThreadPoolTaskExecutor standinAsyncPool) {
        return new DelegatingSecurityContextAsyncTaskExecutor(standinAsyncPool);
    }

    // The host's @Async, beside the processor of Spring's own @Async that @EnableAsync registers
    @Bean
    public static AsyncAnnotationBeanPostProcessor standinAsyncAnnotationProcessor() {
        AsyncAnnotationBeanPostProcessor processor = new AsyncAnnotationBeanPostProcessor();
        processor.setAsyncAnnotationType(Async.class);
        processor.setProxyTargetClass(true);
        return processor;
    }
}
