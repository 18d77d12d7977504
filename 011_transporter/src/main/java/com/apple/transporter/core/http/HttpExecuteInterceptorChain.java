/*
 * Keeps named HTTP execute interceptors in an ordered linked list and runs them as one
 * interceptor, calling each in list order on the same request. Entries can be inserted next to an
 * existing one found by name or by reference. When no match exists, a NoSuchElementException is
 * thrown and the list is left unchanged.
 */
package com.apple.transporter.core.http;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

public class HttpExecuteInterceptorChain extends LinkedList<NamedHttpExecuteInterceptor> implements HttpExecuteInterceptor {
    private static final long serialVersionUID = -8680590585108083104L;

    /**
     * Finds the first entry whose name equals interceptorName (two null names also match) and
     * inserts at that index, which pushes the match back so the new interceptor runs just before
     * it.
     */
    public void addInterceptorBefore(NamedHttpExecuteInterceptor interceptorToAdd, String interceptorName) {
        int replacementIndex = -1;
        int i = 0;
        for (NamedHttpExecuteInterceptor interceptor : this) {
            if (Objects.equals(interceptor.getName(), interceptorName)) {
                replacementIndex = i;
                break;
            }
            i++;
        }
        if (-1 != replacementIndex) {
            add(replacementIndex, interceptorToAdd);
        } else {
            throw newNoSuchElementException(interceptorName);
        }
    }

    /**
     * Matches by reference identity, not equals, so an equal but distinct interceptor is not
     * found.
     */
    public void addInterceptorBefore(NamedHttpExecuteInterceptor interceptorToAdd, NamedHttpExecuteInterceptor interceptor) {
        int replacementIndex = -1;
        int i = 0;
        for (NamedHttpExecuteInterceptor e : this) {
            if (e == interceptor) {
                replacementIndex = i;
                break;
            }
            i++;
        }
        if (-1 != replacementIndex) {
            add(replacementIndex, interceptorToAdd);
        } else {
            throw newNoSuchElementException(interceptor.getName());
        }
    }

    public void addInterceptorAfter(NamedHttpExecuteInterceptor interceptorToAdd, String interceptorName) {
        int replacementIndex = -1;
        // Counting from 1 makes the recorded index point just past the match. For example, in [a,
        // b, c] a match on a gives 1 and yields [a, x, b, c], while a match on c gives 3, which
        // equals size and appends at the end.
        int i = 1;
        for (NamedHttpExecuteInterceptor interceptor : this) {
            if (Objects.equals(interceptor.getName(), interceptorName)) {
                replacementIndex = i;
                break;
            }
            i++;
        }
        if (-1 != replacementIndex) {
            if (replacementIndex < size()) {
                add(replacementIndex, interceptorToAdd);
            } else {
                addLast(interceptorToAdd);
            }
        } else {
            throw newNoSuchElementException(interceptorName);
        }
    }

    /**
     * Same placement as the name-based overload, but the existing entry is matched by reference
     * identity.
     */
    public void addInterceptorAfter(NamedHttpExecuteInterceptor interceptorToAdd, NamedHttpExecuteInterceptor interceptor) {
        int replacementIndex = -1;
        int i = 1;
        for (NamedHttpExecuteInterceptor httpExecuteInterceptor : this) {
            if (httpExecuteInterceptor == interceptor) {
                replacementIndex = i;
                break;
            }
            i++;
        }
        if (-1 != replacementIndex) {
            if (replacementIndex < size()) {
                add(replacementIndex, interceptorToAdd);
            } else {
                addLast(interceptorToAdd);
            }
        } else {
            throw newNoSuchElementException(interceptor.getName());
        }
    }

    public List<String> getInterceptorNames() {
        // Names come back in execution order, with null for any interceptor whose getName returns
        // null.
        return stream().map(NamedHttpExecuteInterceptor::getName).collect(Collectors.toList());
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        // An IOException from one interceptor stops the loop, so later interceptors never see the
        // request.
        for (NamedHttpExecuteInterceptor interceptor : this) {
            interceptor.intercept(request);
        }
    }

    private NoSuchElementException newNoSuchElementException(String s) {
        return new NoSuchElementException(String.format("Could not find interceptor with name: %s.", s));
    }
}
