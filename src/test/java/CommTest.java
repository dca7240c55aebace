/*
 * Runs the program against ControllerStandIn and ControllerAgent instances and checks which
 * connection HostConnectionManager picks and how DatabaseManager reacts as links come and go. Each
 * test starts from the default.txt scenario in start, which also adds an update listener counting
 * into initializations. The link tests compare that count before and after, telling a rebuild from
 * a resume. The tests that open a remote link reopen host connection 0 in a finally block, so the
 * next test does not begin on a stopped agent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The connection rules of the start: the agent on 127.0.0.1:4242 first, the local controller
 * second, none at all; and the databases suspending while the link is down and resuming (not
 * rebuilding) when the same link is back, or starting again when it went down in their start-up.
 */
public class CommTest {
  /**
   * The program returned by TestSupport.start; tests reach its connection manager, CommManager and
   * status label through it.
   */
  StorageManagementUtility program;
  /**
   * Only grows, so tests compare it with a saved value rather than with a fixed number.
   */
  int initializations;

  @Before
  public void start() {
    program = TestSupport.start("default.txt");
    TestSupport.databases().addUpdateListener(() -> initializations++);
  }

  @Test
  public void withNoAgentTheLocalControllerIsTheConnection() {
    HostConnectionDescriptor connection = program.hostConnectionManager.getCurrentHostConnection();
    assertEquals("Local", connection.type);
    assertEquals("Local Host", connection.alias);
    assertEquals(1, connection.controllers);
    // The local controller answered, so the databases report a local link.
    assertTrue(TestSupport.databases().isNexusLocal());
    // The leading space is part of the label text, so the comparison must keep it.
    assertEquals(" Link Status: Up", program.link0Label.getText());
  }

  @Test
  public void theAgentOnPort4242IsTriedFirst() {
    ControllerAgent agent;
    try {
      // If another process holds the port, Assume skips the test rather than failing it; the
      // return only satisfies the compiler, since assumeNoException throws.
      agent = ControllerAgent.start(4242);
    } catch (IOException e) {
      Assume.assumeNoException("port 4242 is taken", e);
      return;
    }
    HostConnectionManager manager;
    try {
      // A second HostConnectionManager makes its own connection choice while the agent is up. Its
      // connection is closed and the agent stopped before any assertion, so a failed check never
      // leaves the port held; the descriptor read afterwards still reports the choice made.
      manager = new HostConnectionManager(program);
      manager.getCommManager().closeConnection();
    } finally {
      agent.stop();
    }
    HostConnectionDescriptor connection = manager.getCurrentHostConnection();
    assertEquals("Remote", connection.type);
    assertEquals("Local Host", connection.alias);
    assertEquals("127.0.0.1", connection.ipAddress);
    assertEquals("4242", connection.serverPort);
    assertEquals(1, connection.controllers);
    // Despite the loopback address, the agent's link does not count as local.
    assertFalse(manager.getNexusLocal());
  }

  @Test
  public void withoutControllersTheLocalLinkAnswersNoControllers() {
    // A separate CommManager on the same program and connection manager lets the test open the
    // local link directly.
    CommManager commManager = new CommManager(program, program.hostConnectionManager, false);
    try {
      ControllerStandIn.get().load("stubs/scenarios/nocontroller.txt");
      // With the no-controller scenario loaded, openLocalConnection answers 2, no controller is
      // counted and the link stays inactive.
      assertEquals(2, commManager.openLocalConnection(0));
      assertEquals(0, commManager.getControllerCount());
      assertFalse(commManager.linkActive());
    } finally {
      // Reloading default.txt in finally gives the later tests a controller even when a check
      // above fails. The same CommManager then answers 0 with one controller, so the result
      // follows the loaded scenario and not the object's earlier failure.
      TestSupport.start("default.txt");
    }
    assertEquals(0, commManager.openLocalConnection(0));
    assertEquals(1, commManager.getControllerCount());
  }

  @Test
  public void aDroppedLinkSuspendsTheDatabasesAndTheSameLinkBackResumesThem() throws Exception {
    int port = TestSupport.freePort();
    ControllerAgent agent = ControllerAgent.start(port);
    DatabaseManager databases = TestSupport.databases();
    try {
      // a different link: the databases are rebuilt from it
      HostConnectionDescriptor remote = addRemoteHost(port);
      int before = initializations;
      // The open runs through TestSupport.onEdt and must answer 0.
      TestSupport.onEdt(() -> assertEquals(0, program.hostConnectionManager.openNewHostConnection(remote, 0)));
      // Both conditions are needed: the count must rise past its saved value (a fresh build), and
      // the state must reach 3, the value the later waits also treat as ready.
      TestSupport.waitFor(() -> initializations > before && databases.state == 3, "databases rebuilt from the agent");
      assertFalse(databases.isNexusLocal());
      assertEquals("127.0.0.1", databases.getNexusIpAddress());

      agent.stop();
      // Stopping the agent alone reports nothing; the refresh sends requests over the dead link,
      // after which both the manager and deviceDatabase are expected in state 2.
      databases.refresh();
      TestSupport.waitFor(() -> databases.state == 2, "databases suspended");
      assertEquals(2, databases.deviceDatabase.state);
      TestSupport.waitFor(() -> program.link0Label.getText().equals(" Link Status: Down"), "the status bar showing the link down");

      // the device changes while the link is down
      synchronized (ControllerStandIn.get()) {
        // The change is made under the ControllerStandIn lock and bumped, so disk 2 must read
        // Failed once the databases resume.
        ControllerStandIn.Disk disk = ControllerStandIn.get().controller(0).disk(2);
        disk.status = "Failed";
        disk.bump();
      }
      // The saved count lets the final equality show that resuming did not run the build again.
      int rebuilds = initializations;
      // A new agent on the same port brings back the same link, and no open is called, so the
      // program itself must resume.
      agent = ControllerAgent.start(port);
      TestSupport.waitFor(() -> databases.state == 3 && program.commManager.linkActive(), "databases resumed");
      TestSupport.waitFor(() -> databases.deviceDatabase.getDevice(2).status.equals("Failed"), "disk 2 re-read");
      assertFalse(databases.deviceDatabase.state == 2);
      // Disk 2 re-read as Failed together with an unchanged count: the resume re-reads changed
      // records without rebuilding.
      assertEquals(rebuilds, initializations);
      TestSupport.waitFor(() -> program.link0Label.getText().equals(" Link Status: Up"), "the status bar showing the link up");
    } finally {
      agent.stop();
      HostConnectionManager manager = program.hostConnectionManager;
      TestSupport.onEdt(() -> manager.openNewHostConnection(manager.getHostConnection(0), 0));
    }
  }

  @Test
  public void aLinkLostDuringTheStartUpStartsItAgainWhenTheSameLinkIsBack() throws Exception {
    int port = TestSupport.freePort();
    ControllerAgent agent = ControllerAgent.start(port);
    DatabaseManager databases = TestSupport.databases();
    HostConnectionManager manager = program.hostConnectionManager;
    try {
      HostConnectionDescriptor remote = addRemoteHost(port);

      // the message thread is held on a reply, so the new link's start-up runs only once the agent
      // is gone: its first request fails and takes the link down
      CountDownLatch held = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      databases.commManager.sendMessage("Get",
          "<si:Request><si:Type>ControllerInfo</si:Type><si:Qualifier>First</si:Qualifier></si:Request>",
          new AbstractMessageHandler() {
            public void handleMessage(Message message) {
              held.countDown();
              try {
                release.await(30, TimeUnit.SECONDS);
              } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible after the handler
                // returns.
                Thread.currentThread().interrupt();
              }
            }
          });
      assertTrue(held.await(15, TimeUnit.SECONDS));
      TestSupport.onEdt(() -> assertEquals(0, manager.openNewHostConnection(remote, 0)));
      agent.stop();
      release.countDown();
      // Here the expected state is 0 with no active link, unlike the state 2 of a drop after a
      // finished start.
      TestSupport.waitFor(() -> databases.state == 0 && !program.commManager.linkActive(), "the start-up cut short");

      // Only the agent is started again; the test calls no open, so the databases reaching state 3
      // comes from the program itself.
      agent = ControllerAgent.start(port);
      TestSupport.waitFor(() -> databases.state == 3 && program.commManager.linkActive(), "the databases started again");
      assertFalse(databases.isNexusLocal());
      // The device list must match the controller's disk count, so the restarted walk read every
      // disk.
      assertEquals(ControllerStandIn.get().controller(0).disks.size(), databases.deviceDatabase.getDeviceList().size());
    } finally {
      agent.stop();
      TestSupport.onEdt(() -> manager.openNewHostConnection(manager.getHostConnection(0), 0));
    }
  }

  // a remote host entry for the agent on that port, added to the connection list
  private HostConnectionDescriptor addRemoteHost(int port) {
    // Only type, address and port are set; the connection tests above read its alias and
    // controller count after connecting.
    HostConnectionDescriptor remote = new HostConnectionDescriptor();
    remote.type = "Remote";
    remote.ipAddress = "127.0.0.1";
    remote.serverPort = Integer.toString(port);
    program.hostConnectionManager.addHostConnection(remote, false);
    return remote;
  }
}
