package com.dranotec.bolt;

final class AssetGroup {
        private String groupName;
        private java.util.HashMap assets;
        private java.util.HashMap states;

        /**
         * create a new asset group
         * @param groupName name of the group
         */
        public AssetGroup(String groupName) {
            this.groupName = groupName;
            assets = new java.util.HashMap();
            states = new java.util.HashMap();
        }

        /**
         * get the load state of the asset
         */
        public final LoadState getState(String assetName) {
            if (states.containsKey(assetName)) {
                return (LoadState) states.get(assetName);
            } else {
                return LoadState.UNLOADED;
            }
        }

        /**
         * get the list of asset names
         */
        public final java.util.ArrayList getNames() {
            return new java.util.ArrayList(assets.keySet());
        }

        /**
         * add an asset to the group
         *
         * @param assetName name of asset
         * @param asset the  asset
         */
        public final void addAsset(String assetName, Asset asset) {
            assets.put(assetName, asset);
        }

        /**
         * @param name the name of the asset
         * @param state the new state
         */
        public final void setState(String name, LoadState state) {
            states.put(name, state);
        }

        /**
         * @param name the name of the asset
         * @return the asset
         */
        public final Asset getAsset(String name) {
            return (Asset) assets.get(name);
        }

        /**
         * @param name the name of the asset
         * @return true if asset is in group
         */
        public final boolean hasAsset(String name) {
            return assets.containsKey(name);
        }

        /**
         * unload the given asset from the system<br />
         * does not check if the asset exists
         * @param name the asset name
         */
        public final void unloadAsset(String name) {
            Asset asset = (Asset) assets.get(name);
            if (asset.getType() == AssetType.TEXTURE)
                ((TextureHolder) asset.getItem(0)).disposeResources();
            assets.remove(name);
            states.remove(name);
        }
    }
