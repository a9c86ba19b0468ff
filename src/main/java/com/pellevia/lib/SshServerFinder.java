/*
 * Configures a discovery service to probe for SSH services, and collects each discovered service
 * and its host address into insertion-ordered sets while notifying registered listeners. The
 * constructor builds the service from the default host finders, the SSH service finder, any known
 * addresses and the loopback address when it belongs to this machine. find runs one blocking
 * search and attaches an inner listener only for that run. That listener forwards phase messages
 * to a freshly supplied Progress and found services to the listeners. addHost and removeHost
 * change the targets and call restart, which cancels, waits, then searches again; the result sets
 * are not cleared by this class.
 */
package com.pellevia.lib;

import com.nervepoint.discoinferno.DiscoInferno;
import com.nervepoint.discoinferno.Util;
import com.nervepoint.discoinferno.domain.HostService;
import com.nervepoint.discoinferno.event.FinderEvent;
import com.nervepoint.discoinferno.event.FinderListener;
import com.nervepoint.discoinferno.event.ProgressPhase;
import com.nervepoint.discoinferno.event.ProgressPhaseListener;
import com.nervepoint.discoinferno.service.FinderService;
import com.nervepoint.discoinferno.service.FinderService.FindType;
import com.nervepoint.discoinferno.service.FinderService.InterfaceType;
import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class SshServerFinder {

    private Supplier<Progress> progressSupplier;
    private FinderService service;
    /**
     * Insertion order is kept and duplicates are ignored, so a service found again in a later run
     * stays in its first position.
     */
    private Set<HostService> sshServices = new LinkedHashSet<>();
    /**
     * One entry per host address, so several SSH services on the same host add a single address.
     */
    private Set<InetAddress> sshHosts = new LinkedHashSet<>();
    private List<Listener> listeners = new ArrayList<>();
    private final FindType findType;

    public interface Listener {

        void started();

        void finished();

        void added(HostService hostService);

        void removed(HostService hostService);

        void updated(HostService hostService);
    }

    public SshServerFinder(FindType findType, Supplier<Progress> progressSupplier) {
        this(findType, progressSupplier, Collections.emptySet());
    }

    public SshServerFinder(FindType findType, Supplier<Progress> progressSupplier, Collection<InetAddress> knownServiceAddresses) {
        this.progressSupplier = progressSupplier;
        this.findType = findType;

        service = DiscoInferno.createDefaultFinderService();
        DiscoInferno.createDefaultHostFinders().forEach(f -> service.addHostFinder(f));

        service.addHostServiceFinder(DiscoInferno.ssh());
        service.setDetectInterfaces(null);
        for (InetAddress addr : knownServiceAddresses) {
            service.addHost(addr);
        }

        /* Add the local loopback address as an interface if it belongs to this machine */
        String[] addresses = new String[] {
            Util.LOCALHOST.getHostAddress()
        };

        // Only addresses that appear among this machine's loopback, IPv4 and IPv6 addresses become
        // interfaces, and an interface already present is not added twice.
        try {
            var localAddresses = Util.getAllAddresses(InterfaceType.loopback, InterfaceType.ipv4, InterfaceType.ipv6);
            for (String addr : addresses) {
                try {
                    InetAddress address = InetAddress.getByName(addr);
                    if (localAddresses.contains(address)) {
                        if (!service.getInterfaces().contains(address)) {
                            service.addInterface(address);
                        }
                    }
                } catch (UnknownHostException uhe) {
                    // An address that cannot be resolved is skipped instead of failing
                    // construction.
                    continue;
                }
            }
        } catch (IOException ioe) {
            // A failure while listing local addresses is rethrown unchecked, so the constructor
            // declares no checked exception.
            throw new UncheckedIOException(ioe);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addHost(InetAddress host) {
        service.addHost(host);
        // The new search runs in the calling thread, so this call blocks until that search ends.
        restart();
    }

    public void removeHost(InetAddress host) {
        service.removeHost(host);
        restart();
    }

    public final Set<InetAddress> getSshHosts() {
        return sshHosts;
    }

    public final Set<HostService> getSshServices() {
        return sshServices;
    }

    public void restart() {
        cancel();
        find();
    }

    public void cancel() {
        service.cancel();
        // Polls every 100 ms until the service stops cancelling; an interrupt ends the wait with
        // an IllegalStateException.
        while (service.isCancelling()) {
            try {
                // Wait for previous run to stop
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    class SshProgressFinderListener implements FinderListener, ProgressPhaseListener {

        private final Progress progress;

        SshProgressFinderListener(Progress progress) {
            this.progress = progress;
        }

        @Override
        public void finderEvent(FinderEvent evt) {
            var phase = evt.getPhase();
            var hostService = evt.getHostService();

            switch (evt.getType()) {
                case phaseAdded:
                    // Subscribing to each new phase routes its messages to progressUpdated, and
                    // the subscription is dropped when the phase goes away.
                    phase.addListener(this);
                    break;
                case phaseRemoved:
                    phase.removeListener(this);
                    break;
                case hostServiceFound:
                    sshServices.add(hostService);
                    sshHosts.add(hostService.getAddress());
                    // Listeners are called newest first; walking the index downward lets a
                    // listener remove itself during the callback without skipping the rest.
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).added(hostService);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void progressUpdated(ProgressPhase phase) {
            // Only the phase message is reported, with no amount of progress.
            progress.progressed(Optional.empty(), Optional.of(phase.getMessage()));
        }
    }

    public SshServerFinder find() {
        try {
            // Each run takes its own Progress from the supplier.
            var progress = progressSupplier.get();
            var l = new SshProgressFinderListener(progress);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).started();
            }
            // Added only for this run and removed in the finally block, so repeated finds do not
            // pile up listeners on the service.
            service.addListener(l);
            try {
                service.find(findType);
            } finally {
                service.removeListener(l);
            }

            return this;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            // finished is sent even when the search fails, so listeners always get an end signal.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).finished();
            }
        }
    }

}
