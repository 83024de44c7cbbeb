/*
 * Wraps a target object for use as a dynamic proxy. Each call is forwarded inside a TX.required
 * handle that try-with-resources closes, and the reflection wrapper is unwrapped so callers see
 * the target's own exception.
 */
package kd.fi.cas.business.recpayrule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 规则服务的代理：每次调用在一个事务中执行，失败时回滚
 */
public class PersistenceInvocationHandler implements InvocationHandler {
    private final Object target;

    public PersistenceInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try (TXHandle tx = TX.required()) {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Only exceptions thrown by the target mark rollback. Reflection failures such as
                // IllegalAccessException pass through without it.
                tx.markRollback();
                throw e.getCause();
            }
        }
    }
}
