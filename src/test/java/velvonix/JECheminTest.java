/*
 * Tests the plug-in's path elements inside a real Jaxe document that is read with its
 * configuration on the Swing event thread before each test. A test either checks the field an
 * element shows, or starts an action (a click on the field, or a menu insertion) that opens a file
 * chooser. The test thread finds that chooser by polling the open windows, then approves a chosen
 * file or cancels. Each test then checks the DOM text, the field text, the modification flag or
 * the serialized output.
 */
package velvonix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import jaxe.JaxeDocument;
import jaxe.JaxeTextPane;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/** Les tâches du plug-in dans le vrai Jaxe : l'exemple lu avec sa configuration,
 *  le sélecteur de fichier répondu depuis le test. */
public class JECheminTest {

  JaxeDocument doc;
  File tmp;
  File ouvert; // le répertoire où le dernier sélecteur s'est ouvert

  @Before
  public void ouvrir() throws Exception {
    // A fresh temporary directory per test keeps chosen paths from one test out of another.
    tmp = Files.createTempDirectory("jechemin").toFile();
    URL document = new File("config/exemple.xml").toURI().toURL();
    URL config = new File("config/exemple_config.xml").toURI().toURL();
    // The document and its text pane are Swing objects, so they are built and read on the event
    // thread; a failed assertTrue there reaches the test wrapped by invokeAndWait.
    SwingUtilities.invokeAndWait(() -> {
      doc = new JaxeDocument();
      new JaxeTextPane(doc, new JFrame());
      assertTrue(doc.lire(document, config));
    });
  }

  /**
   * Takes the first element with that tag in document order and casts its Jaxe element to
   * JEChemin.
   */
  JEChemin element(String nom) {
    return (JEChemin)doc.getElementForNode(doc.DOMdoc.getElementsByTagName(nom).item(0));
  }

  /** lance l'action, puis répond au sélecteur qu'elle ouvre : choisit le fichier, ou annule si null */
  JFileChooser repondre(Runnable action, File choix) throws Exception {
    // Holds any throwable from the action, which runs on the event thread where the test could not
    // otherwise see it.
    Throwable[] erreur = new Throwable[1];
    // Posted without waiting, so the test thread stays free to look for the chooser even if the
    // action does not return until the chooser is closed.
    SwingUtilities.invokeLater(() -> {
      try { action.run(); } catch (Throwable t) { erreur[0] = t; }
    });
    JFileChooser[] jfc = new JFileChooser[1];
    // At most 200 polls of 50 ms each, about ten seconds, before the assertion below fails.
    for (int i = 0; i < 200 && jfc[0] == null; i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows())
          if (w.isShowing() && jfc[0] == null) jfc[0] = chercher(w);
      });
    }
    assertNotNull("no file chooser shown", jfc[0]);
    SwingUtilities.invokeAndWait(() -> {
      // Records where the chooser opened before it is answered, for tests that check the starting
      // directory.
      ouvert = jfc[0].getCurrentDirectory();
      if (choix == null) jfc[0].cancelSelection();
      else {
        jfc[0].setSelectedFile(choix);
        jfc[0].approveSelection();
      }
    });
    // Waits for an event queued after the answer, giving the action a chance to finish before its
    // error is checked.
    SwingUtilities.invokeAndWait(() -> {});
    // Rethrown as an assertion failure so an exception inside the action fails the test.
    if (erreur[0] != null) throw new AssertionError(erreur[0]);
    return jfc[0];
  }

  /**
   * Depth-first search that returns the first chooser in component order, or null.
   */
  static JFileChooser chercher(Component c) {
    if (c instanceof JFileChooser) return (JFileChooser)c;
    if (c instanceof Container)
      for (Component e : ((Container)c).getComponents()) {
        JFileChooser jfc = chercher(e);
        if (jfc != null) return jfc;
      }
    return null;
  }

  /** un clic sur le champ de l'élément */
  static void cliquer(JEChemin je) {
    // Arguments are time 0, no modifiers, point (1, 1) and click count 1; the event goes straight
    // to the field's listeners without real mouse input.
    je.chemin.dispatchEvent(new MouseEvent(je.chemin, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
  }

  /** insère un élément comme l'utilisateur : curseur dans la racine, clic sur le menu */
  JFileChooser inserer(String nom, File choix) throws Exception {
    JMenuItem[] item = new JMenuItem[1];
    SwingUtilities.invokeAndWait(() -> {
      item[0] = menu(doc.cfg.makeMenus(doc), nom);
      // Puts the caret one position past the end of the first chemin element, where the menu
      // insertion takes place.
      doc.textPane.setCaretPosition(element("chemin").fin.getOffset() + 1);
    });
    return repondre(() -> item[0].doClick(), choix);
  }

  static JMenuItem menu(MenuElement m, String nom) {
    // Calling equals on nom means a menu item without text never matches.
    if (m instanceof JMenuItem && nom.equals(((JMenuItem)m).getText())) return (JMenuItem)m;
    for (MenuElement e : m.getSubElements()) {
      JMenuItem item = menu(e, nom);
      if (item != null) return item;
    }
    return null;
  }

  @Test
  public void afficheUnChemin() {
    JEChemin je = element("chemin");
    assertEquals("chemin", je.label.getText());
    assertEquals("/tmp", je.chemin.getText());
  }

  @Test
  public void insereUnChemin() throws Exception {
    JFileChooser jfc = inserer("repertoire", tmp);
    assertEquals(JFileChooser.DIRECTORIES_ONLY, jfc.getFileSelectionMode());
    assertEquals("Choose a Directory", jfc.getApproveButtonText());
    // item(1) is the inserted element; the example's own repertoire comes first in document order.
    Node n = doc.DOMdoc.getElementsByTagName("repertoire").item(1);
    assertEquals(tmp.getAbsolutePath(), n.getTextContent());
    assertEquals(tmp.getAbsolutePath(), ((JEChemin)doc.getElementForNode(n)).chemin.getText());
  }

  @Test
  public void insertionAnnuleeLaisseUnElementVide() throws Exception {
    // A cancelled chooser still leaves an inserted element, but with no text child and an empty
    // field.
    inserer("chemin", null);
    Node n = doc.DOMdoc.getElementsByTagName("chemin").item(1);
    assertNull(n.getFirstChild());
    assertEquals("", ((JEChemin)doc.getElementForNode(n)).chemin.getText());
  }

  @Test
  public void changeUnCheminParUnClic() throws Exception {
    JEChemin je = element("chemin");
    File choix = new File(tmp, "c.txt");
    // Cancelling first must leave both the text and the modification flag unchanged.
    repondre(() -> cliquer(je), null);
    assertEquals("/tmp", je.noeud.getTextContent());
    assertFalse(doc.getModif());
    JFileChooser jfc = repondre(() -> cliquer(je), choix);
    assertEquals(JFileChooser.FILES_AND_DIRECTORIES, jfc.getFileSelectionMode());
    assertEquals(choix.getPath(), je.noeud.getTextContent());
    assertEquals(choix.getPath(), je.chemin.getText());
    assertTrue(doc.getModif());
    StringWriter sortie = new StringWriter();
    doc.sendToWriter(sortie);
    assertTrue(sortie.toString().contains("<chemin>" + choix.getPath() + "</chemin>"));
  }

  @Test
  public void cheminsRelatifsALaBase() throws Exception {
    // la base est relue à chaque clic : on la change après l'ouverture
    doc.DOMdoc.getElementsByTagName("base").item(0).setTextContent(tmp.getPath());
    // The test expects the chooser to open in tmp/img, so that directory is created.
    new File(tmp, "img").mkdir();
    new File(tmp, "img/a.png").createNewFile();
    JEChemin je = element("fichier");
    repondre(() -> cliquer(je), new File(tmp, "doc/c.txt"));
    assertEquals(new File(tmp, "img"), ouvert);
    // With base /tmp/jechemin1, choosing /tmp/jechemin1/doc/c.txt is stored as doc/c.txt.
    assertEquals("doc" + File.separator + "c.txt", je.noeud.getTextContent());
    // un voisin dont le nom commence comme la base reste absolu
    File ailleurs = new File(tmp.getPath() + "x", "c.txt");
    repondre(() -> cliquer(je), ailleurs);
    assertEquals(ailleurs.getPath(), je.noeud.getTextContent());
    // une base terminée par un séparateur donne le même chemin relatif
    doc.DOMdoc.getElementsByTagName("base").item(0).setTextContent(tmp.getPath() + File.separator);
    repondre(() -> cliquer(je), new File(tmp, "doc/c.txt"));
    assertEquals("doc" + File.separator + "c.txt", je.noeud.getTextContent());
  }
}
