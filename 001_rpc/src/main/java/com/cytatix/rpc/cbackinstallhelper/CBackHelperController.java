/*
 * Handles the installer form. Continue checks the required fields, then runs a fixed sequence. It
 * writes the environment batch file and encrypts the database password into the config file. It
 * stores the admin user in AdminUser, then creates or updates the database schema. Close ends the
 * JVM.
 */
package com.cytatix.rpc.cbackinstallhelper;

import com.cytatix.rpc.central.authentication.User;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.commons.validator.routines.EmailValidator;

public class CBackHelperController {
	
    @FXML
    private Label welcomeText;
    @FXML
    private PasswordField dbPasswordField;
    @FXML
    private PasswordField rpcPasswordField;
    @FXML
    private TextField adminUserField;
    @FXML
    private TextField firstNameField;
    @FXML
    private TextField lastNameField;
    
    @FXML
    private Button continueButton;
    @FXML
    private Button closeButton;

    @FXML
    protected void onContinueButtonClick() {
    	
    	// Checks run in this order and stop at the first empty required field, showing its message
    	// and focusing it; first and last name may be left blank.
    	if (dbPasswordField.getText().isEmpty()) {
    		welcomeText.setText("Please enter a database password");
    		dbPasswordField.requestFocus();
    		return;
    	}
    	if(adminUserField.getText().isEmpty()) {
    		welcomeText.setText("Please enter an admin email address");
    		adminUserField.requestFocus();
    		if(!EmailValidator.getInstance().isValid(adminUserField.getText())) {
    			adminUserField.requestFocus();
    		}
    		return;
    	}
    	if(rpcPasswordField.getText().isEmpty()) {
    		welcomeText.setText("Please enter a RPC admin password");
    		rpcPasswordField.requestFocus();
    		return;
    	}
    	
    	// This must come before Encryptor and the path below, because it sets the install
    	// directory that both read through getInstallDir.
    	EnvVariables.setEnvVariables();
    	
    	Encryptor.encrypt(getDbPassword());
    	
    	User user = new User();
    	user.setFirstName(firstNameField.getText());
    	user.setLastName(lastNameField.getText());
    	user.setEmail(adminUserField.getText());
    	user.setPassword(rpcPasswordField.getText());
    	
    	AdminUser.setUser(user);
    	
    	
    	
    	// The database folder's existence decides the branch: with install dir C:\app the check is
    	// C:\app\db\rpccentral, update if present, create if not.
    	Path path = FileSystems.getDefault().getPath(EnvVariables.getInstallDir(), "db", "rpccentral");
    	
    	File file = new File(path.toString());
    	
    	if (file.exists()) {
    		welcomeText.setText("Please wait updating database");
    		welcomeText.requestFocus();
    		RpcCBackSchema.update(getDbPassword());
    	}else
        {
        	 welcomeText.setText("Please wait creating database");
        	 welcomeText.requestFocus();
             RpcCBackSchema.create(getDbPassword());
        }
    	 
    	 // Reached only after the schema call returns; disabling the button blocks a second run
    	 // from this window.
    	 welcomeText.setText("Installation Successful");
    	 continueButton.setDisable(true);
    }
    @FXML
    protected void onCloseButtonClick() {
    	 closeButton.setDisable(true);
    	 // Ends the JVM with status 0 straight from the handler.
    	 System.exit(0);
    }

	public String getDbPassword() {
		return dbPasswordField.getText();
	}

	public String getRpcPasswordField() {
		return rpcPasswordField.getText();
	}

	public String getAdminUserField() {
		return adminUserField.getText();
	}
    
    
    
    
}
