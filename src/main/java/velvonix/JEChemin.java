package velvonix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.text.Position;

import jaxe.JaxeElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JEChemin extends JaxeElement {
    
  // indique le type de fichier autorisé (fichier, répertoire ou les deux)
  public static final String defaultTypeAttr = "type";
  /**
   * Textual type from the grammar, matched ignoring case against FILE, DIRECTORY or BOTH.
   */
  public String typeAttr = "FILE";
  public int type = JFileChooser.FILES_ONLY;

  // indique, si elle existe, le nom de l'élément du document
  // contenant le répertoire à prendre pour référent absolu
  // si vaut null ou n'existe pas, prend le répertoire courant
  public static final String defaultAbsAttr = "absolute";
  public String absAttr = null;
  /**
   * Becomes true once the absolute parameter has been read from the grammar.
   */
  public boolean absReady = false;
  // contient le référent absolu
  public String absolute = null;
  
  JPanel panel = null;
  JLabel label = null;
  JTextField chemin = null;
  private JEFichierMouseListener listener;

  // calcule, à partir de son noeud ou de sa définition dans la grammaire
  // et ses paramètres, le label à afficher
  public String titreElement() {
    if (refElement != null) return doc.cfg.titreElement(refElement);
    else {
      if (noeud != null) return noeud.getNodeName();
      if (refElement != null) return doc.cfg.nomElement(refElement);
    }
    return null;
  }

  /** crée les différents éléments graphiques de l'élément
   *  On affichera un label et un champ de texte. Si on clique sur le champ,
   *  une fenêtre permet de sélectionner le chemin du fichier. */
  public void init(Position posDeb, Node node) {
    // construit le texte du label à partir du titre de l'élément
    String titre = titreElement();
    
    //on récupère la valeur des enfants du noeud
    Node n = node.getFirstChild();
    // An empty element gives a null value, and the field starts empty.
    String value = null;
    if (n != null) {
      value = n.getNodeValue();
    }
    // on a besoin d'un panel pour séparer le label du champ de texte
    panel = new JPanel();
    Border bordure = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    panel.setBorder(bordure);
    // le label puis le champ texte
    label = new JLabel(titre);
    chemin = new JTextField(value);
    // on ajoute les composants au panel
    panel.add(label);
    panel.add(chemin);
    
    // listener pour le champ texte - cliquer dessus ouvre une nouvelle fenêtre
    listener = new JEFichierMouseListener(this, doc.jframe);
    chemin.addMouseListener(listener);
    // ajout dans le document
    insertComponent(posDeb, panel);
  }

  /** écoute un clic souris sur le champ texte.
   * Lance la fenêtre de sélection pour le choix du fichier
   * Prend en compte le chemin inscrit à la main */
  class JEFichierMouseListener extends MouseAdapter {
    JEChemin jei;
    JFrame jframe;
    public JEFichierMouseListener(JEChemin jei, JFrame jframe) {
      this.jei = jei;
      this.jframe = jframe;
    }

    public void mouseClicked(MouseEvent e){
      jei.afficherDialogue(jframe);
    }    
  }
  
  /** crée un nouvel élément DOM à partir de la définition de elem
   * en grammaire */
  public Node nouvelElement(Element elem) {
    if (elem != null) {
      // récupère type et absolute
      typeAttr = doc.cfg.valeurParametreElement(elem,defaultTypeAttr,"FILE");
      absAttr = doc.cfg.valeurParametreElement(elem,defaultAbsAttr,"");
      absReady = true;
      if (absAttr == null || absAttr.length() == 0) {
        absAttr = null;
        absolute = null;
      }
    }
    // conversion du type en constante
    convertirType();

    // et on va chercher le chemin
    // crée le nouvel élément DOM
    Element newElem = nouvelElementDOM(doc, elem);
    // ajoute le chemin, s'il a été choisi
    String chemin = selectionnerFichier(null);
    if (chemin != null) newElem.appendChild(doc.DOMdoc.createTextNode(chemin));
    return newElem;
  }

  /** conversion du type en constante */
  void convertirType() {
    if (typeAttr.compareToIgnoreCase("FILE") == 0) {
      type = JFileChooser.FILES_ONLY;
    } else if (typeAttr.compareToIgnoreCase("DIRECTORY") == 0) {
      type = JFileChooser.DIRECTORIES_ONLY;
    } else if (typeAttr.compareToIgnoreCase("BOTH") == 0) {
      type = JFileChooser.FILES_AND_DIRECTORIES;
    } else {
      // An unknown type leaves the previous selection mode, which starts as FILES_ONLY.
      JOptionPane.showMessageDialog(doc.jframe,
				      "Type not specified: FILE by default",
				      "type: FILE, DIRECTORY, BOTH",
				      JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /** La valeur d'affichage est contenue dans le champ de texte chemin */
  public void majAffichage() {
    // récupère la valeur du noeud de chemin
    // sous-entend qu'il est non vide et capuche tout ce qui n'est pas
    // sa valeur (attention aux éléments à l'intérieur de l'élément vu
    // comme chaîne ; ne ferait que le premier)
    Node n = noeud.getFirstChild();
    // An element without children leaves the field showing its former text.
    if (n != null) {
      chemin.setText(n.getNodeValue());
    }
  }

  /** Nous ouvre la boite de dialogue en mode chemin  */
  public void afficherDialogue(JFrame jframe) {
    String chemin = selectionnerFichier(this.chemin.getText());
    if (chemin != null) {
      // mettre à jour dans le noeud
      setValeur(chemin);
      // mettre à jour dans l'affichage
      majAffichage();
    }
  }

  /** donne valeur au noeud */
  public void setValeur(String valeur) {
    // Only the first child is rewritten; an element with no child gets a new text node instead.
    Node n = noeud.getFirstChild();
    if (n != null) {
      // noeud déjà non vide
      n.setNodeValue(valeur);
    } else {
      noeud.appendChild(doc.DOMdoc.createTextNode(valeur));      
    }
    // Marks the document as modified so the change is saved.
    doc.setModif(true);
  }
  
  /** invoque la fenêtre de sélection de fichier */
  public String selectionnerFichier(String defaultValue) {
    // cherche un chemin absolu si la variable n'est pas encore activée
    if (defaultValue == null) defaultValue = "";
    // Elements loaded from an existing document never go through nouvelElement, so the parameters
    // type and absolute are read here once and absReady keeps them from being read again.
    if (!absReady) {
      typeAttr = doc.cfg.valeurParametreElement(refElement,defaultTypeAttr,"FILE");
      convertirType();
      absAttr = doc.cfg.valeurParametreElement(refElement,defaultAbsAttr,"");
      absReady = true;
      if (absAttr == null || absAttr.length() == 0) {
        absAttr = null;
        absolute = null;
      }
    }
    if (absAttr != null && absAttr.length() > 0) {
      NodeList absList = doc.DOMdoc.getElementsByTagName(absAttr);
      if (absList != null && absList.getLength() > 0) {
        // Only the first element with that name in the document gives the reference, and it is
        // read again at each call so later edits of it are seen; File drops a trailing separator.
        absolute = new File(absList.item(0).getTextContent()).getPath();
        // on fait le test uniquement ici, sinon, ce serait répété à
        // chaque fois que l'on avance de répertoire
        if (!new File(defaultValue).isAbsolute()) {
          // Only a relative starting path is prefixed, so "img/a.png" under "/data" opens at
          // "/data/img/a.png" while an absolute path is left as is.
          defaultValue = absolute+"/"+defaultValue;
        }
      } else absolute = null;
    } else absolute = null;

    JFileChooser jfc = new JFileChooser(defaultValue);
    // met le type de fichier
    jfc.setFileSelectionMode(type);

    // place la fenêtre relativement à la fenêtre principale
    String titre = "Choose a ";
    if (type == JFileChooser.FILES_ONLY) titre=titre+"File";
    else if (type == JFileChooser.DIRECTORIES_ONLY) titre=titre+"Directory";
    else titre=titre+"File or Directory";
    int retval = jfc.showDialog(doc.jframe, titre);
    // Cancelling returns null, and afficherDialogue then leaves the node and the field unchanged.
    if (retval == JFileChooser.APPROVE_OPTION) {
      File f = jfc.getSelectedFile();
      String path = f.getAbsolutePath();
      // on teste si on est en relatif et le chemin actuel est choisi
      if (absolute != null && path.startsWith(absolute+File.separator)) {
        // prend un chemin relatif
        path = path.substring(absolute.length()+1);
        // + enlève le / du début
    }
      return path;
    } else return null;
  }
}
