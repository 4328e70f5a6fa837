/*
 * Keeps live sessions in a concurrent map keyed by short ids that Hashids produces from a counter.
 * register refuses a session already held and, once the limit is reached, closes the newcomer and
 * returns null instead of an id; deregister, the lookups and the collection views read and change
 * the same map. Only register is synchronized, so its duplicate and limit checks run together with
 * the insert.
 */
package com.k.netty;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.hashids.Hashids;

/**
 * socket session管理类
 */
public class NettySocketSessionManager {
    /**
     * Static, so ids keep counting across all manager instances and no counter value is used
     * twice.
     */
    private static AtomicLong idSeed = new AtomicLong();
    private Map<String, SocketSession> idToSessionMap = new ConcurrentHashMap<>();
    /**
     * The salt is random per instance, so the same counter value encodes to different ids in
     * different managers; ids are at least 8 characters drawn from the given alphabet.
     */
    private Hashids hashids = new Hashids(UUID.randomUUID().toString(),
            8, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
    /**
     * Default allows one session; -1 removes the limit.
     */
    private int maxSession = 1;

    /**
     * 注册session
     *
     * @param session 将要注册的session
     * @return 注册id
     */
    public synchronized String register(SocketSession session) {
        String sessionId = null;
        if (session != null) {
            // The duplicate check compares against every stored session with equals.
            if (idToSessionMap.containsValue(session)) {
                throw new RuntimeException("Session has been registered: " + session.getId());
            } else if (maxSession != -1 && idToSessionMap.values().size() >= maxSession) {
                try {
                    session.close();
                } catch (Exception e) {
                    throw new RuntimeException("Close session error");
                }
            } else {
                sessionId = hashids.encode(idSeed.getAndIncrement());
                idToSessionMap.put(sessionId, session);
            }
        }
        return sessionId;
    }

    /**
     * 查询是否有session id
     *
     * @param id session id
     * @return 状态
     */
    public boolean hasSession(String id) {
        return idToSessionMap.containsKey(id);
    }

    /**
     * 注销session
     *
     * @param id session id
     * @return 结果
     */
    public SocketSession deregister(String id) {
        if (id != null && hasSession(id)) {
            return idToSessionMap.remove(id);
        }
        return null;
    }

    /**
     * 获取当前所有session
     *
     * @return session
     */
    public Collection<SocketSession> getAllSocketSession() {
        // A live view of the map, not a snapshot: later registers and deregisters show through it.
        return idToSessionMap.values();
    }

    /**
     * 根据id获取session
     *
     * @param id session id
     * @return 结果
     */
    public SocketSession getSessionFromId(String id) {
        if (id == null) {
            return null;
        }
        return idToSessionMap.get(id);
    }

    /**
     * 迭代器
     *
     * @return 迭代器
     */
    public Iterable<SocketSession> iterator() {
        return idToSessionMap.values();
    }

    /**
     * 最大session
     *
     * @param maxSession 最大个数
     */
    public void setMaxSession(int maxSession) {
        this.maxSession = maxSession;
    }
}
