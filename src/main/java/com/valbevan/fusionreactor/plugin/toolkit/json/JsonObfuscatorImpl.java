package com.valbevan.fusionreactor.plugin.toolkit.json;

import com.valbevan.fusionreactor.osgi.JsonObfuscator;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * Created at startup whatever the configuration is. Activation publishes this component as the
 * shared instance.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(JsonObfuscator.class)
public class JsonObfuscatorImpl extends JsonObfuscator {

	@Activate
	protected void activate(ComponentContext context) {
		setInstance(this);
	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
		// Cleared so the shared instance does not outlive this component.
		setInstance(null);
	}

	@Override
	public String obfuscate(String json) {
		return "?";
	}
}
