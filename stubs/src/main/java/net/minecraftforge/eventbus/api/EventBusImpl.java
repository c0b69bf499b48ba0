// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatches events to listeners held in one list, sorted by priority and then by a global
 * registration counter; post filters that list by the event's runtime class and caches the result
 * per class until add or learnType clears the cache. Unlike Forge's bus, a lambda listener whose
 * event type cannot be read is probed rather than rejected, and listeners are matched by class
 * only, so generic events are not filtered by their type parameter.
 */
final class EventBusImpl implements IEventBus {
    private static final AtomicLong ORDER = new AtomicLong();
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    private volatile List<Listener> listeners = List.of();
    private final Map<Class<?>, Listener[]> byEventClass = new ConcurrentHashMap<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            SubscribeEvent subscribe = statics ? method.getAnnotation(SubscribeEvent.class) : annotationOf(owner, method);
            if (subscribe == null) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must take exactly one parameter of an Event type");
            }
            MethodHandle handle;
            try {
                method.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(method);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalArgumentException("Cannot access @SubscribeEvent method " + method, e);
            }
            if (!statics) {
                handle = handle.bindTo(target);
            }
            MethodHandle call = handle.asType(MethodType.methodType(void.class, Event.class));
            Consumer<Event> invoker = event -> {
                try {
                    call.invokeExact(event);
                } catch (Throwable t) {
                    throw EventBusImpl.<RuntimeException>sneaky(t);
                }
            };
            add(new Listener(subscribe.priority(), subscribe.receiveCanceled(), params[0], invoker, false));
        }
    }

    // An instance method's annotation may sit on the declaration it overrides.
    private static SubscribeEvent annotationOf(Class<?> type, Method method) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            SubscribeEvent found = declared(c, method);
            if (found != null) {
                return found;
            }
            for (Class<?> i : c.getInterfaces()) {
                found = declared(i, method);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SubscribeEvent declared(Class<?> c, Method method) {
        try {
            return c.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(SubscribeEvent.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        @SuppressWarnings("unchecked")
        Consumer<Event> raw = (Consumer<Event>) consumer;
        Class<?> type = consumerType(consumer.getClass());
        add(new Listener(EventPriority.NORMAL, false, type, raw, type == null));
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<? super T> consumer) {
        @SuppressWarnings("unchecked")
        Consumer<Event> raw = (Consumer<Event>) consumer;
        add(new Listener(priority, receiveCanceled, eventType, raw, false));
    }

    // A plain class implementing Consumer<X> names X in its generic interfaces; a lambda class does not.
    private static Class<?> consumerType(Class<?> type) {
        if (type.isSynthetic() || type.isHidden() || type.getName().contains("$$Lambda")) {
            return null;
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Type i : c.getGenericInterfaces()) {
                if (i instanceof ParameterizedType p && p.getRawType() == Consumer.class) {
                    Type arg = p.getActualTypeArguments()[0];
                    if (arg instanceof ParameterizedType pa) {
                        arg = pa.getRawType();
                    }
                    if (arg instanceof Class<?> k) {
                        return k;
                    }
                }
            }
        }
        return null;
    }

    private synchronized void add(Listener listener) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(listener);
        next.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order));
        listeners = List.copyOf(next);
        byEventClass.clear();
    }

    @Override
    public boolean post(Event event) {
        Listener[] targets = byEventClass.computeIfAbsent(event.getClass(), c -> listeners.stream()
                .filter(l -> l.type == null || l.type.isAssignableFrom(c)).toArray(Listener[]::new));
        for (Listener listener : targets) {
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            if (listener.probing) {
                probe(listener, event);
            } else {
                listener.consumer.accept(event);
            }
        }
        return event.isCanceled();
    }

    /*
     * A lambda or method reference passed to addListener(Consumer) does not reveal its event type at run time.
     * It is called with every event; when the event is not of its type, the cast in the lambda's generated
     * class throws ClassCastException before any of the listener's code runs. Such a cast failure is
     * recognised by its top stack frame (the hidden lambda frame is omitted, so the top frame is this
     * method; with -XX:+ShowHiddenFrames it is the $$Lambda frame). It is swallowed, the event class is
     * remembered as rejected, and the listener's real type is learned from the exception message. A
     * ClassCastException thrown inside the listener's own body has another top frame and propagates.
     */
    private void probe(Listener listener, Event event) {
        Class<?> learned = listener.type;
        if (learned != null) {
            if (learned.isInstance(event)) {
                listener.consumer.accept(event);
            }
            return;
        }
        Class<?> eventClass = event.getClass();
        if (listener.rejected.contains(eventClass)) {
            return;
        }
        try {
            listener.consumer.accept(event);
            listener.accepted.add(eventClass);
        } catch (ClassCastException e) {
            if (listener.accepted.contains(eventClass) || !atLambdaBoundary(e)) {
                throw e;
            }
            listener.rejected.add(eventClass);
            learnType(listener, e, event);
        }
    }

    private static boolean atLambdaBoundary(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) {
            return false;
        }
        StackTraceElement top = trace[0];
        return top.getClassName().contains("$$Lambda")
                || (top.getClassName().equals(EventBusImpl.class.getName()) && top.getMethodName().equals("probe"));
    }

    private void learnType(Listener listener, ClassCastException e, Event event) {
        Matcher m = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
        if (!m.find()) {
            return;
        }
        try {
            Class<?> type = Class.forName(m.group(1), false, listener.consumer.getClass().getClassLoader());
            if (Event.class.isAssignableFrom(type) && !type.isInstance(event)) {
                listener.type = type;
                byEventClass.clear();
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            // stays in probing mode; the rejected set still filters
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X {
        throw (X) t;
    }

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> consumer;
        final boolean probing;
        final long order = ORDER.incrementAndGet();
        volatile Class<?> type;
        final Set<Class<?>> accepted = ConcurrentHashMap.newKeySet();
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer, boolean probing) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.consumer = consumer;
            this.probing = probing;
        }
    }
}
