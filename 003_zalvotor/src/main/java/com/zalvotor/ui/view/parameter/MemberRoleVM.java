package com.zalvotor.ui.view.parameter;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import java.io.InvalidObjectException;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * MemberRoleVM : Role ViewModel class.
 * <p>
 * This class represents view to design infos about a member role.
 * a role name, a description, allowed DTO type, allowed CRUDG operations.
 *
 */
public class MemberRoleVM implements ViewModel, DTOTreeVM<Role> {

  /**
   * Tag used for log entries from this class.
   */
  private static final String TAG = MemberRoleVM.class.getSimpleName();

  private final StringProperty parentId = new SimpleStringProperty();
  private final StringProperty roleName = new SimpleStringProperty();
  private final StringProperty description = new SimpleStringProperty();
  /**
   * These lists back the five permission list views directly. Changing them updates the UI, and
   * they are read when a role is created or updated.
   */
  private final ObservableList<DTOType> allowCreateList = FXCollections.observableArrayList();
  private final ObservableList<DTOType> allowUpdateList = FXCollections.observableArrayList();
  private final ObservableList<DTOType> allowDeleteList = FXCollections.observableArrayList();
  private final ObservableList<DTOType> allowGetList = FXCollections.observableArrayList();
  private final ObservableList<DTOType> allowMenuList = FXCollections.observableArrayList();
  private final ObjectProperty<TreeItem<Role>> selectedTreeItem = new SimpleObjectProperty<>();

  /**
   * Gets the role parent ID property.
   *
   * @return role parent id property
   */
  public StringProperty parentIdProperty() {
    return parentId;
  }

  /**
   * Gets the role name property.
   *
   * @return role name property
   */
  public StringProperty roleNameProperty() {
    return roleName;
  }

  /**
   * Gets the role description property.
   *
   * @return role description property
   */
  public StringProperty descriptionProperty() {
    return description;
  }

  /**
   * Gets allow create DTO Type list.
   *
   * @return the allow create DTO Type list.
   */
  public ObservableList<DTOType> getAllowCreateList() {
    return allowCreateList;
  }

  /**
   * Gets allow update DTO Type list.
   *
   * @return the allow update DTO Type list.
   */
  public ObservableList<DTOType> getAllowUpdateList() {
    return allowUpdateList;
  }

  /**
   * Gets allow delete DTO Type list.
   *
   * @return the allow delete DTO Type list.
   */
  public ObservableList<DTOType> getAllowDeleteList() {
    return allowDeleteList;
  }

  /**
   * Gets the allow get DTO Type list.
   *
   * @return the allow get DTO Type list.
   */
  public ObservableList<DTOType> getAllowGetList() {
    return allowGetList;
  }

  /**
   * Gets the allow menu DTO Type list.
   *
   * @return the allow menu DTO Type list.
   */
  public ObservableList<DTOType> getAllowMenuList() {
    return allowMenuList;
  }

  /**
   * Gets the role tree selected item property.
   *
   * @return role tree selected item property
   */
  public ObjectProperty<TreeItem<Role>> selectedTreeItemProperty() {
    return selectedTreeItem;
  }

  @Override
  public void initializeData() {
    selectedTreeItem.addListener((observable, oldValue, newValue) -> {
      if (null != newValue) {
        // A null parent ID is shown as an empty string, which tells root roles apart from cleared
        // form data (null).
        if (null != newValue.getValue().getParentId()) {
          parentId.set(newValue.getValue().getParentId());
        } else {
          parentId.set("");
        }
        roleName.set(newValue.getValue().getName());
        description.set(newValue.getValue().getDescription());
        // Each list is rebuilt from the role's stored short codes, replacing what the previous
        // selection left.
        fillAllowDTOTypeList(allowCreateList, newValue.getValue().allowCreate());
        fillAllowDTOTypeList(allowUpdateList, newValue.getValue().allowUpdate());
        fillAllowDTOTypeList(allowDeleteList, newValue.getValue().allowDelete());
        fillAllowDTOTypeList(allowGetList, newValue.getValue().allowGet());
        fillAllowDTOTypeList(allowMenuList, newValue.getValue().allowMenu());
      } else {
        parentId.set(null);
        roleName.set(null);
        description.set(null);
        allowCreateList.clear();
        allowUpdateList.clear();
        allowDeleteList.clear();
        allowGetList.clear();
        allowMenuList.clear();
      }
    });
  }

  /**
   * Any code that DTOType.reverse rejects is logged and skipped, so one bad code does not stop the
   * rest.
   */
  private void fillAllowDTOTypeList(ObservableList<DTOType> selectedAllowDTOTypeList, Set<Short> allowDTOTypeSet) {
    selectedAllowDTOTypeList.clear();
    allowDTOTypeSet.forEach(t -> {
      try {
        selectedAllowDTOTypeList.add(DTOType.reverse(t));
      } catch (InvalidObjectException e) {
        Log.e(TAG, "Init: ", e);
      }
    });

  }

  @Override
  public TreeItemRegistry<Role> getDataRegistry() {
    return parameter().getRoleRegistry();
  }

  @Override
  public DTOType getModelType() {
    return DTOType.ROLE;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.PARAMETER;
  }

  @Override
  public Role getSelectedItem() {
    // Throws NullPointerException when nothing is selected; callers must check the selection
    // first.
    return selectedTreeItem.get().getValue();
  }

  @Override
  public Role updateAndGetSelectedItem() {
    if (selectedTreeItem.isNotNull().get()) {
      Role role = selectedTreeItem.get().getValue();
      // An empty parent ID field leaves the role's existing parent unchanged; it never clears it.
      if (parentId.isNotEmpty().get()) {
        role.setParentId(parentId.get());
      }
      role.setName(roleName.get());
      role.setDescription(description.get());

      // The permission sets are cleared and refilled, so the lists fully replace the role's
      // permissions. This edits the live tree object in place.
      role.allowCreate().clear();
      role.allowUpdate().clear();
      role.allowDelete().clear();
      role.allowGet().clear();
      role.allowMenu().clear();

      allowCreateList.forEach(dtoType -> role.allowCreate().add(dtoType.getType()));
      allowUpdateList.forEach(dtoType -> role.allowUpdate().add(dtoType.getType()));
      allowDeleteList.forEach(dtoType -> role.allowDelete().add(dtoType.getType()));
      allowGetList.forEach(dtoType -> role.allowGet().add(dtoType.getType()));
      allowMenuList.forEach(dtoType -> role.allowMenu().add(dtoType.getType()));

      return role;
    }

    // Returns null when no tree item is selected.
    return null;
  }

  @Override
  public void create(Callback<Role> callback) {
    Role type = new Role();
    // The selected role, if any, becomes the parent of the new one. The new role is created under
    // it, not as an edit of it.
    if (selectedTreeItem.isNotNull().get()) {
      type.setParentId(selectedTreeItem.get().getValue().getId());
    }
    type.setName(roleName.get());
    type.setDescription(description.get());
    allowCreateList.forEach(dtoType -> type.allowCreate().add(dtoType.getType()));
    allowUpdateList.forEach(dtoType -> type.allowUpdate().add(dtoType.getType()));
    allowDeleteList.forEach(dtoType -> type.allowDelete().add(dtoType.getType()));
    allowGetList.forEach(dtoType -> type.allowGet().add(dtoType.getType()));
    allowMenuList.forEach(dtoType -> type.allowMenu().add(dtoType.getType()));
    network().create(type, getTag(), callback);
    // The form is cleared right after the request is sent, without waiting for the callback.
    clearFormData();
  }

  @Override
  public void clearFormData() {
    parentId.setValue(null);
    roleName.setValue(null);
    description.setValue(null);
    allowCreateList.clear();
    allowUpdateList.clear();
    allowDeleteList.clear();
    allowGetList.clear();
    allowMenuList.clear();
  }

}
